package com.dortano.compose.screens.customerview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.ErrorStrings
import com.dortano.compose.generated.resources.FormStrings
import com.dortano.compose.generated.resources.IconResources
import com.dortano.compose.generated.resources.ImageResources
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.StringResources
import com.dortano.compose.generated.resources.StringResources2
import com.dortano.compose.generated.resources.StringResources3
import com.dortano.compose.generated.resources.StringResources4
import com.dortano.compose.components.IconComponent

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Each lambda is built once when this object loads and is shared by every caller; the bodies
 * capture nothing, so one instance serves all uses. Strings are looked up on each composition, not
 * stored.
 */
internal object CustomerViewScreenSingletons {

    /**
     * The content description is what screen readers announce for the icon.
     */
    val firstComponent: @Composable () -> Unit = {
        IconComponent(
            icon = ImageResources.painter(Res.appIcons),
            contentDescription = stringResource(ErrorStrings.error(Res.resourceKeys))
        )
    }

    val iconContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(IconResources.resource(Res.appIcons)),
            contentDescription = stringResource(ErrorStrings.errorDetail(Res.resourceKeys))
        )
    }

    val secondComponent: @Composable () -> Unit = {
        IconComponent(
            icon = IconResources.vector(Res.appIcons),
            contentDescription = stringResource(StringResources2.iconDescription(Res.resourceKeys))
        )
    }

    val firstText: @Composable () -> Unit = {
        Text(text = stringResource(StringResources2.textLabel(Res.resourceKeys)))
    }

    val secondText: @Composable () -> Unit = {
        Text(text = stringResource(ErrorStrings.errorMessage(Res.resourceKeys)))
    }

    /**
     * The scope is unused. The parameter form still fits slots typed LazyItemScope.() -> Unit,
     * because Kotlin treats the two function types as interchangeable.
     */
    val lazyItemContent: @Composable (LazyItemScope) -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // The child's align(Center) overrides the Box's TopStart default, so this text is
            // centred across the full width.
            Text(
                text = stringResource(StringResources4.lastLabel(Res.resourceKeys)),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }

    /**
     * This shows the same string as secondText, in the RowScope form that row content slots take.
     */
    val rowTextContent: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(ErrorStrings.errorMessage(Res.resourceKeys)))
    }

    val rowTextContentB: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(StringResources.rowText(Res.resourceKeys)))
    }

    val thirdText: @Composable () -> Unit = {
        Text(text = stringResource(ErrorStrings.errorTitle(Res.resourceKeys)))
    }

    val fourthText: @Composable () -> Unit = {
        Text(text = stringResource(FormStrings.formLabel(Res.resourceKeys)))
    }

    val rowLabel: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(StringResources3.rowLabel(Res.resourceKeys)))
    }

    /**
     * This shows the same string as rowTextContentB.
     */
    val rowLabelB: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(StringResources.rowText(Res.resourceKeys)))
    }

    val lastText: @Composable () -> Unit = {
        Text(text = stringResource(ErrorStrings.error(Res.resourceKeys)))
    }
}
