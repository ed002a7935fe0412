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
import com.dortano.compose.generated.resources.CommonStrings
import com.dortano.compose.generated.resources.ErrorStrings
import com.dortano.compose.generated.resources.FormStrings
import com.dortano.compose.generated.resources.IconResources
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.StringResources
import com.dortano.compose.generated.resources.StringResources2
import com.dortano.compose.generated.resources.StringResources3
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
        icon = IconResources.leadingIcon(Res.AppIcons),
        contentDescription = stringResource(StringResources.leadingIconDescription(Res.ResourceKeys))
    )
}

/**
 * Leading icon with an alternate content description.
 */
@Composable
internal fun secondIconContent() {
    // Same icon as leadingIconContent; only the spoken description differs.
    IconComponent(
        icon = IconResources.leadingIcon(Res.AppIcons),
        contentDescription = stringResource(ErrorStrings.secondIconDescription(Res.ResourceKeys))
    )
}

/**
 * Icon whose description is the same text as the action label.
 */
@Composable
internal fun thirdIconContent() {
    // Uses the same actionLabel string as rowTextContent, so editing that resource changes both.
    IconComponent(
        icon = IconResources.thirdIcon(Res.AppIcons),
        contentDescription = stringResource(ErrorStrings.actionLabel(Res.ResourceKeys))
    )
}

/**
 * Icon with its own content description.
 */
@Composable
internal fun fourthIconContent() {
    IconComponent(
        icon = IconResources.fourthIcon(Res.AppIcons),
        contentDescription = stringResource(StringResources2.fourthIconDescription(Res.ResourceKeys))
    )
}

/**
 * Label text for a form field.
 */
@Composable
internal fun labelContent() {
    Text(text = stringResource(StringResources2.fieldLabel(Res.ResourceKeys)))
}

/**
 * Decorative trailing icon without a content description.
 */
@Composable
internal fun trailingIconContent() {
    // A null description makes accessibility services skip this icon.
    IconComponent(
        icon = IconResources.trailingIcon(Res.AppIcons),
        contentDescription = null
    )
}

/**
 * Label text for the price field.
 */
@Composable
internal fun priceLabelContent() {
    Text(text = stringResource(StringResources3.priceLabel(Res.ResourceKeys)))
}

/**
 * Decorative trailing icon for the price field, without a content description.
 */
@Composable
internal fun spacerContent() {
    IconComponent(
        icon = IconResources.priceTrailingIcon(Res.AppIcons),
        contentDescription = null
    )
}

/**
 * Icon drawn at 20dp with a content description.
 */
@Composable
internal fun iconSizedContent() {
    val listIcon = IconResources.listIcon(Res.AppIcons)
    // Modifier.size sets both width and height to 20dp.
    IconComponent(
        icon = listIcon,
        contentDescription = stringResource(CommonStrings.listIconDescription(Res.ResourceKeys)),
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
        icon = IconResources.buttonIcon(Res.AppIcons),
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    // ButtonDefaults.IconSpacing keeps the icon-to-label gap in step with Material 3 button
    // metrics; without it the label sits against the icon.
    Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
    Text(text = stringResource(FormStrings.buttonLabel(Res.ResourceKeys)))
}

/**
 * Text label for a button row.
 */
@Composable
internal fun RowScope.rowTextContent() {
    // The RowScope receiver limits this to Row content, such as a button's content slot.
    Text(text = stringResource(ErrorStrings.actionLabel(Res.ResourceKeys)))
}

/**
 * Plain text content.
 */
@Composable
internal fun textContent() {
    Text(text = stringResource(ErrorStrings.textLabel(Res.ResourceKeys)))
}

/**
 * Plain caption text.
 */
@Composable
internal fun captionContent() {
    Text(text = stringResource(ErrorStrings.captionLabel(Res.ResourceKeys)))
}
