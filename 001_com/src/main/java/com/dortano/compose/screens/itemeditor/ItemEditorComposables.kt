package com.dortano.compose.screens.itemeditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.item_editor_action_label
import com.dortano.compose.generated.resources.item_editor_button_icon
import com.dortano.compose.generated.resources.item_editor_button_label
import com.dortano.compose.generated.resources.item_editor_caption_label
import com.dortano.compose.generated.resources.item_editor_field_label
import com.dortano.compose.generated.resources.item_editor_fourth_icon
import com.dortano.compose.generated.resources.item_editor_fourth_icon_description
import com.dortano.compose.generated.resources.item_editor_leading_icon
import com.dortano.compose.generated.resources.item_editor_leading_icon_description
import com.dortano.compose.generated.resources.item_editor_list_icon
import com.dortano.compose.generated.resources.item_editor_list_icon_description
import com.dortano.compose.generated.resources.item_editor_price_label
import com.dortano.compose.generated.resources.item_editor_price_trailing_icon
import com.dortano.compose.generated.resources.item_editor_second_icon_description
import com.dortano.compose.generated.resources.item_editor_text_label
import com.dortano.compose.generated.resources.item_editor_third_icon
import com.dortano.compose.generated.resources.item_editor_trailing_icon
import com.dortano.compose.components.IconComponent
import org.jetbrains.compose.resources.stringResource

/**
 * Composable slot contents used by the item editor screen.
 */

/**
 * Leading icon with its content description.
 */
@Composable
internal fun leadingIconContent() {
    IconComponent(
        icon = Res.drawable.item_editor_leading_icon,
        contentDescription = stringResource(Res.string.item_editor_leading_icon_description)
    )
}

/**
 * Leading icon with an alternate content description.
 */
@Composable
internal fun secondIconContent() {
    // Same icon as leadingIconContent; only the spoken description differs.
    IconComponent(
        icon = Res.drawable.item_editor_leading_icon,
        contentDescription = stringResource(Res.string.item_editor_second_icon_description)
    )
}

/**
 * Icon whose description is the same text as the action label.
 */
@Composable
internal fun thirdIconContent() {
    // Uses the same actionLabel string as rowTextContent, so editing that resource changes both.
    IconComponent(
        icon = Res.drawable.item_editor_third_icon,
        contentDescription = stringResource(Res.string.item_editor_action_label)
    )
}

/**
 * Icon with its own content description.
 */
@Composable
internal fun fourthIconContent() {
    IconComponent(
        icon = Res.drawable.item_editor_fourth_icon,
        contentDescription = stringResource(Res.string.item_editor_fourth_icon_description)
    )
}

/**
 * Label text for a form field.
 */
@Composable
internal fun labelContent() {
    Text(text = stringResource(Res.string.item_editor_field_label))
}

/**
 * Decorative trailing icon without a content description.
 */
@Composable
internal fun trailingIconContent() {
    // A null description makes accessibility services skip this icon.
    IconComponent(
        icon = Res.drawable.item_editor_trailing_icon,
        contentDescription = null
    )
}

/**
 * Label text for the price field.
 */
@Composable
internal fun priceLabelContent() {
    Text(text = stringResource(Res.string.item_editor_price_label))
}

/**
 * Decorative trailing icon for the price field, without a content description.
 */
@Composable
internal fun spacerContent() {
    IconComponent(
        icon = Res.drawable.item_editor_price_trailing_icon,
        contentDescription = null
    )
}

/**
 * Icon drawn at 20dp with a content description.
 */
@Composable
internal fun iconSizedContent() {
    val listIcon = Res.drawable.item_editor_list_icon
    // Modifier.size sets both width and height to 20dp.
    IconComponent(
        icon = listIcon,
        contentDescription = stringResource(Res.string.item_editor_list_icon_description),
        modifier = Modifier.size(20.dp)
    )
}

/**
 * Button row content: an 18dp icon, the standard button icon spacing, then the label.
 */
@Composable
internal fun RowScope.rowIconTextContent() {
    // No content description because the label that follows already names the action; a
    // description here would add a second spoken label.
    IconComponent(
        icon = Res.drawable.item_editor_button_icon,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    // ButtonDefaults.IconSpacing keeps the icon-to-label gap in step with Material 3 button
    // metrics; without it the label sits against the icon.
    Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
    Text(text = stringResource(Res.string.item_editor_button_label))
}

/**
 * Text label for a button row.
 */
@Composable
internal fun RowScope.rowTextContent() {
    // The RowScope receiver limits this to Row content, such as a button's content slot.
    Text(text = stringResource(Res.string.item_editor_action_label))
}

/**
 * Plain text content.
 */
@Composable
internal fun textContent() {
    Text(text = stringResource(Res.string.item_editor_text_label))
}

/**
 * Plain caption text.
 */
@Composable
internal fun captionContent() {
    Text(text = stringResource(Res.string.item_editor_caption_label))
}
