/*
 * Holds the package editor's fixed slot contents (icons, labels, dialog text and button rows) as
 * composable lambdas inside one object, so screens pass them by reference instead of rebuilding
 * them. Each value is created once when the object initializes, and callers get the same instance
 * on every recomposition. Nothing runs until a composable calls the lambda. At that point,
 * stringResource and MaterialTheme are read from the current composition, so text follows the
 * active locale and colours follow the active theme. The values share no mutable state and can be
 * called in any order.
 */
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

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.package_editor_action_button_label
import com.dortano.compose.generated.resources.package_editor_action_icon
import com.dortano.compose.generated.resources.package_editor_action_icon_description
import com.dortano.compose.generated.resources.package_editor_alternate_field_icon_description
import com.dortano.compose.generated.resources.package_editor_confirm_action_label
import com.dortano.compose.generated.resources.package_editor_decorative_icon
import com.dortano.compose.generated.resources.package_editor_detail_field_icon
import com.dortano.compose.generated.resources.package_editor_detail_field_icon_description
import com.dortano.compose.generated.resources.package_editor_dialog_message
import com.dortano.compose.generated.resources.package_editor_dialog_title
import com.dortano.compose.generated.resources.package_editor_extra_field_icon
import com.dortano.compose.generated.resources.package_editor_extra_field_icon_description
import com.dortano.compose.generated.resources.package_editor_field_label
import com.dortano.compose.generated.resources.package_editor_header_icon
import com.dortano.compose.generated.resources.package_editor_header_icon_description
import com.dortano.compose.generated.resources.package_editor_input_label
import com.dortano.compose.generated.resources.package_editor_primary_field_icon
import com.dortano.compose.generated.resources.package_editor_primary_field_icon_description
import com.dortano.compose.generated.resources.package_editor_shared_field_icon
import com.dortano.compose.generated.resources.package_editor_shared_field_icon_description
import com.dortano.compose.generated.resources.package_editor_supporting_text
import com.dortano.compose.components.IconComponent

import org.jetbrains.compose.resources.stringResource

/** Shared composable lambdas used by the package editor screen. */
object PackageEditorSingletons {
    /**
     * Field-label icon for the primary field. Its description is resolved on each call to the
     * lambda, not when the object is created.
     */
    val primaryFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_primary_field_icon,
            contentDescription = stringResource(Res.string.package_editor_primary_field_icon_description)
        )
    }

    val sharedFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_shared_field_icon,
            contentDescription = stringResource(Res.string.package_editor_shared_field_icon_description)
        )
    }

    /**
     * Uses the same drawable as sharedFieldIconLabel but a different description, so the two look
     * identical yet are announced differently.
     */
    val alternateFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_shared_field_icon,
            contentDescription = stringResource(Res.string.package_editor_alternate_field_icon_description)
        )
    }

    val detailFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_detail_field_icon,
            contentDescription = stringResource(Res.string.package_editor_detail_field_icon_description)
        )
    }

    val extraFieldIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_extra_field_icon,
            contentDescription = stringResource(Res.string.package_editor_extra_field_icon_description)
        )
    }

    /**
     * Plain label for the confirm action, with no styling applied. rowErrorText shows the same
     * string in the error colour.
     */
    val confirmActionText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.package_editor_confirm_action_label)
        )
    }

    /**
     * Passes a null description, so the icon is given no text of its own to announce.
     */
    val iconOnly: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_decorative_icon,
            contentDescription = null
        )
    }

    /**
     * Fixes the header icon at 20.dp, whatever size IconComponent would otherwise use.
     */
    val sizedIcon: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_header_icon,
            contentDescription = stringResource(Res.string.package_editor_header_icon_description),
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Has a RowScope receiver, so it can only be invoked inside a Row-based slot such as Material
     * 3 Button content. The icon is 18.dp, then a gap of ButtonDefaults.IconSpacing, then the
     * label. The icon has no description because the label text follows it.
     */
    val rowIconText: @Composable RowScope.() -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_action_icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text(
            text = stringResource(Res.string.package_editor_action_button_label)
        )
    }

    /**
     * Reads colorScheme.error when it is called, so the text colour changes with the surrounding
     * MaterialTheme. Like rowIconText, it needs a RowScope caller.
     */
    val rowErrorText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.package_editor_confirm_action_label),
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Title slot for the editor's dialog. dialogMessageText supplies the matching body text.
     */
    val dialogTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.package_editor_dialog_title)
        )
    }

    val dialogMessageText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.package_editor_dialog_message)
        )
    }

    /**
     * A no-op slot for parameters that require a composable, where leaving the slot empty must
     * still be non-null.
     */
    val emptyContent: @Composable () -> Unit = {
        // Intentionally renders nothing.
    }

    /**
     * Label slot showing the field label string.
     */
    val fieldLabelText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.package_editor_field_label)
        )
    }

    /**
     * Action icon at 18.dp with its own description. This gives an icon-only control an accessible
     * label, unlike the undescribed icon in rowIconText.
     */
    val actionIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_action_icon,
            contentDescription = stringResource(Res.string.package_editor_action_icon_description),
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Draws the supporting string in onSurfaceVariant, a lower-emphasis colour than the default
     * body text, taken from the current theme when called.
     */
    val supportingTextContent: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.package_editor_supporting_text),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Label slot for the input field, separate from fieldLabelText and backed by a different
     * string resource.
     */
    val inputLabelText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.package_editor_input_label)
        )
    }

    /**
     * Renders the same as actionIconLabel but is a separate lambda instance, so the two slots
     * never share a reference.
     */
    val secondaryActionIconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.package_editor_action_icon,
            contentDescription = stringResource(Res.string.package_editor_action_icon_description),
            modifier = Modifier.size(18.dp)
        )
    }
}
