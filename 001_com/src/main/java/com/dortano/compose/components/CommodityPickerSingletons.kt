/*
 * Holds the commodity picker's fixed slot contents as lambdas stored in object properties, so
 * every read of a slot returns the same instance, created once when the object is initialized.
 * Each lambda only calls a private composable that resolves its drawable and string resources at
 * composition time. Text and descriptions therefore follow the current resources rather than
 * values fixed when the object was built.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.badgeDescription
import com.dortano.compose.generated.resources.badgeIcon
import com.dortano.compose.generated.resources.captionText
import com.dortano.compose.generated.resources.dividerIcon
import com.dortano.compose.generated.resources.pickerActionLabel
import com.dortano.compose.generated.resources.pickerIcon
import com.dortano.compose.generated.resources.pickerIconDescription
import com.dortano.compose.generated.resources.pickerLabel
import com.dortano.compose.generated.resources.primaryIcon
import com.dortano.compose.generated.resources.primaryIconDescription
import com.dortano.compose.generated.resources.trailingIcon
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Cached `@Composable` lambdas used by the commodity picker. */
internal object CommodityPickerSingletons {
    /**
     * Uses the same pickerIcon and pickerIconDescription as chipSlot; only the wrapper differs,
     * with Icon here and IconComponent in ChipContent.
     */
    val iconSlot: @Composable () -> Unit = { LeadingIconContent() }
    /**
     * The RowScope receiver lets callers pass this where row-scoped content is expected;
     * rowTextSlot renders the same pickerActionLabel text.
     */
    val textSlot: @Composable RowScope.() -> Unit = { TextContent() }
    val trailingIconSlot: @Composable () -> Unit = { TrailingIconContent() }
    val primaryIconSlot: @Composable () -> Unit = { PrimaryIconContent() }
    val badgeSlot: @Composable () -> Unit = { BadgeContent() }
    val chipSlot: @Composable () -> Unit = { ChipContent() }
    val labelSlot: @Composable () -> Unit = { LabelContent() }
    val caption: @Composable () -> Unit = { CaptionContent() }
    val divider: @Composable () -> Unit = { DividerContent() }
    val rowTextSlot: @Composable RowScope.() -> Unit = { RowTextContent() }

    @Composable
    private fun LeadingIconContent() {
        Icon(
            painter = painterResource(Res.drawable.pickerIcon),
            contentDescription = stringResource(Res.string.pickerIconDescription),
        )
    }

    @Composable
    private fun TextContent() {
        Text(text = stringResource(Res.string.pickerActionLabel))
    }

    @Composable
    private fun TrailingIconContent() {
        // A null contentDescription marks this icon as decorative, so accessibility services skip
        // it; the onSurfaceVariant tint is read from the current theme on each composition.
        Icon(
            painter = painterResource(Res.drawable.trailingIcon),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    @Composable
    private fun PrimaryIconContent() {
        Icon(
            painter = painterResource(Res.drawable.primaryIcon),
            contentDescription = stringResource(Res.string.primaryIconDescription),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    @Composable private fun BadgeContent() {
        IconComponent(Res.drawable.badgeIcon, stringResource(Res.string.badgeDescription))
    }

    @Composable private fun ChipContent() {
        IconComponent(Res.drawable.pickerIcon, stringResource(Res.string.pickerIconDescription))
    }

    @Composable private fun LabelContent() {
        // Reuses the picker icon but passes pickerLabel instead of pickerIconDescription as the
        // text argument.
        IconComponent(Res.drawable.pickerIcon, stringResource(Res.string.pickerLabel))
    }

    @Composable
    private fun CaptionContent() {
        Text(text = stringResource(Res.string.captionText))
    }

    @Composable private fun DividerContent() {
        // Passes null as the text argument, the only IconComponent call in this object without a
        // string resource.
        IconComponent(Res.drawable.dividerIcon, null)
    }

    @Composable
    private fun RowTextContent() {
        Text(text = stringResource(Res.string.pickerActionLabel))
    }
}
