package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.IconResources
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.StringResources
import com.dortano.compose.generated.resources.FormStrings
import com.dortano.compose.generated.resources.ErrorStrings
import com.dortano.compose.generated.resources.StringResources2
import com.dortano.compose.generated.resources.ErrorStrings2
import com.dortano.compose.generated.resources.StringResources3
import com.dortano.compose.generated.resources.CommonStrings
import com.dortano.compose.components.IconComponent

import org.jetbrains.compose.resources.stringResource

/** Shared composable lambdas used by the package editor screen. */
object PackageEditorSingletons {
    val primaryFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.primaryFieldIcon(Res.AppIcons),
            contentDescription = stringResource(StringResources3.primaryFieldIconDescription(Res.ResourceKeys))
        )
    }

    val sharedFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.sharedFieldIcon(Res.AppIcons),
            contentDescription = stringResource(StringResources.sharedFieldIconDescription(Res.ResourceKeys))
        )
    }

    val alternateFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.sharedFieldIcon(Res.AppIcons),
            contentDescription = stringResource(ErrorStrings.alternateFieldIconDescription(Res.ResourceKeys))
        )
    }

    val detailFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.detailFieldIcon(Res.AppIcons),
            contentDescription = stringResource(StringResources3.detailFieldIconDescription(Res.ResourceKeys))
        )
    }

    val extraFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.extraFieldIcon(Res.AppIcons),
            contentDescription = stringResource(StringResources2.extraFieldIconDescription(Res.ResourceKeys))
        )
    }

    val confirmActionText: @Composable () -> Unit = {
        Text(
            text = stringResource(ErrorStrings.confirmActionLabel(Res.ResourceKeys))
        )
    }

    /**
     * A null description makes accessibility services skip this icon, so only use it where it
     * carries no meaning.
     */
    val iconOnly: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.decorativeIcon(Res.AppIcons),
            contentDescription = null
        )
    }

    /**
     * The icon is fixed at 20dp, unlike the 18dp action icons.
     */
    val sizedIcon: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.headerIcon(Res.AppIcons),
            contentDescription = stringResource(CommonStrings.headerIconDescription(Res.ResourceKeys)),
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * The RowScope receiver limits this to Row-scoped slots such as button content. The icon has
     * no description because the label text beside it already names the action.
     * ButtonDefaults.IconSpacing keeps the icon-to-text gap the same as other Material buttons.
     */
    val rowIconText: @Composable RowScope.() -> Unit = {
        IconComponent(
            icon = IconResources.actionIcon(Res.AppIcons),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text(
            text = stringResource(FormStrings.actionButtonLabel(Res.ResourceKeys))
        )
    }

    /**
     * This uses the same string as confirmActionText but in the theme's error color. It takes a
     * RowScope receiver, so it only fits Row-scoped slots.
     */
    val rowErrorText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(ErrorStrings.confirmActionLabel(Res.ResourceKeys)),
            color = MaterialTheme.colorScheme.error
        )
    }

    val dialogTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(ErrorStrings.dialogTitle(Res.ResourceKeys))
        )
    }

    val dialogMessageText: @Composable () -> Unit = {
        Text(
            text = stringResource(ErrorStrings.dialogMessage(Res.ResourceKeys))
        )
    }

    /**
     * This is a non-null slot that draws nothing, for parameters that need some content but should
     * show none here.
     */
    val emptyContent: @Composable () -> Unit = {
        // Intentionally renders nothing.
    }

    val fieldLabelText: @Composable () -> Unit = {
        Text(
            text = stringResource(CommonStrings.fieldLabel(Res.ResourceKeys))
        )
    }

    val actionIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.actionIcon(Res.AppIcons),
            contentDescription = stringResource(CommonStrings.actionIconDescription(Res.ResourceKeys)),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * onSurfaceVariant gives the lower-emphasis color usual for supporting text.
     */
    val supportingTextContent: @Composable () -> Unit = {
        Text(
            text = stringResource(ErrorStrings2.supportingText(Res.ResourceKeys)),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    val inputLabelText: @Composable () -> Unit = {
        Text(
            text = stringResource(StringResources3.inputLabel(Res.ResourceKeys))
        )
    }

    val secondaryActionIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.actionIcon(Res.AppIcons),
            contentDescription = stringResource(CommonStrings.actionIconDescription(Res.ResourceKeys)),
            modifier = Modifier.size(18.dp)
        )
    }
}
