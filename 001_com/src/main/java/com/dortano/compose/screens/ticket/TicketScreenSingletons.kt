/*
 * Holds ready-made composable slot lambdas for the ticket screen: tooltip bodies, icons, button
 * contents, text labels and one complete tooltip box. Callers pass these vals straight into slot
 * parameters of Material 3 components, so each screen reuses the same lambda instances. Receiver
 * types match the slot they fill: RowScope for button and row content, TooltipScope for TooltipBox
 * tooltips, ColumnScope for a box placed inside a Column. Every string is looked up with
 * stringResource inside the lambda at composition time, so the current locale applies wherever a
 * slot is drawn. Private text lambdas are only composed through the public tooltip wrappers.
 */
package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.action_description
import com.dortano.compose.generated.resources.anchor_tooltip
import com.dortano.compose.generated.resources.button_primary
import com.dortano.compose.generated.resources.button_secondary
import com.dortano.compose.generated.resources.buyer
import com.dortano.compose.generated.resources.detail_text
import com.dortano.compose.generated.resources.error_hint
import com.dortano.compose.generated.resources.error_message
import com.dortano.compose.generated.resources.footer_text
import com.dortano.compose.generated.resources.ic_action
import com.dortano.compose.generated.resources.ic_button
import com.dortano.compose.generated.resources.ic_error
import com.dortano.compose.generated.resources.ic_finalize
import com.dortano.compose.generated.resources.ic_info
import com.dortano.compose.generated.resources.ic_label
import com.dortano.compose.generated.resources.ic_overlay
import com.dortano.compose.generated.resources.ic_purchase
import com.dortano.compose.generated.resources.ic_status
import com.dortano.compose.generated.resources.ic_ticket
import com.dortano.compose.generated.resources.ic_tooltip_anchor
import com.dortano.compose.generated.resources.info_description
import com.dortano.compose.generated.resources.info_detail
import com.dortano.compose.generated.resources.label_description
import com.dortano.compose.generated.resources.option_subtitle
import com.dortano.compose.generated.resources.option_title
import com.dortano.compose.generated.resources.promo
import com.dortano.compose.generated.resources.purchase
import com.dortano.compose.generated.resources.row_option
import com.dortano.compose.generated.resources.section_action
import com.dortano.compose.generated.resources.section_label
import com.dortano.compose.generated.resources.section_title
import com.dortano.compose.generated.resources.status_description
import com.dortano.compose.generated.resources.summary_label
import com.dortano.compose.generated.resources.summary_text
import com.dortano.compose.generated.resources.tag_primary
import com.dortano.compose.generated.resources.tag_secondary
import com.dortano.compose.generated.resources.tag_tertiary
import com.dortano.compose.generated.resources.ticket_tooltip
import com.dortano.compose.generated.resources.ticket_type
import com.dortano.compose.generated.resources.truncated_text
import org.jetbrains.compose.resources.stringResource

/**
 * As a Kotlin object, every lambda below is built once, when the object is first accessed, and the
 * same instance is handed out afterwards.
 */
object TicketScreenSingletons {
    /**
     * Private piece, composed only through plainTooltipContent below.
     */
    private val titleText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.ticket_tooltip)
        )
    }

    /**
     * Its TooltipScope receiver lets it be passed as a TooltipBox tooltip; PlainTooltip is called
     * on that scope and draws titleText inside it.
     */
    val plainTooltipContent: @Composable TooltipScope.() -> Unit = {
        PlainTooltip {
            titleText()
        }
    }

    /**
     * The content description reuses the ticket_tooltip string, so a screen reader announces the
     * same text that the tooltip shows.
     */
    val ticketIcon: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_ticket,
            contentDescription = stringResource(Res.string.ticket_tooltip)
        )
    }

    /**
     * The status_description string serves as the accessibility label for the status icon.
     */
    val statusIcon: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_status,
            contentDescription = stringResource(Res.string.status_description)
        )
    }

    val ticketTypeText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.ticket_type)
        )
    }

    val buyerLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.buyer)
        )
    }

    /**
     * RowScope fits a Button content slot, which lays its children out in a row: icon at
     * ButtonDefaults.IconSize, then an IconSpacing gap, then the label. maxLines = 1 keeps the
     * button one line high.
     */
    val finalizeButton: @Composable RowScope.() -> Unit = {
        val iconModifier = Modifier.size(ButtonDefaults.IconSize)
        IconComponent(
            icon = Res.drawable.ic_finalize,
            contentDescription = null,
            modifier = iconModifier
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text("Finalize", maxLines = 1)
    }

    /**
     * Same icon, spacer and label layout as finalizeButton, with the label taken from the purchase
     * string resource.
     */
    val purchaseButton: @Composable RowScope.() -> Unit = {
        val iconModifier = Modifier.size(ButtonDefaults.IconSize)
        IconComponent(
            icon = Res.drawable.ic_purchase,
            contentDescription = null,
            modifier = iconModifier
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(
            text = stringResource(Res.string.purchase),
            maxLines = 1
        )
    }

    val promoLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.promo),
            maxLines = 1
        )
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and the surrounding control must carry the label.
     */
    val ticketIconSmall: @Composable () -> Unit = {
        val iconModifier = Modifier.size(ButtonDefaults.IconSize)
        IconComponent(
            icon = Res.drawable.ic_action,
            contentDescription = null,
            modifier = iconModifier
        )
    }

    /**
     * Uses the same drawable and the same ButtonDefaults.IconSize as ticketIconSmall.
     */
    val ticketIconLarge: @Composable () -> Unit = {
        val iconModifier = Modifier.size(ButtonDefaults.IconSize)
        IconComponent(
            icon = Res.drawable.ic_action,
            contentDescription = null,
            modifier = iconModifier
        )
    }

    val sectionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.section_label)
        )
    }

    /**
     * The text color comes from the theme's error role, so it follows whichever color scheme is
     * active when composed.
     */
    val errorText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.error_message),
            color = MaterialTheme.colorScheme.error
        )
    }

    val sectionAction: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.section_action)
        )
    }

    val sectionTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.section_title)
        )
    }

    /**
     * The fixed Color.White tint ignores the theme, so the icon stays white in both light and dark
     * schemes.
     */
    val iconWhite: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_overlay,
            contentDescription = null,
            tint = Color.White
        )
    }

    /**
     * This and the next two private lambdas are only assembled inside tooltipBox.
     */
    private val anchorTooltipText: @Composable () -> Unit = {
        Text(stringResource(Res.string.anchor_tooltip))
    }

    private val anchorTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip { anchorTooltipText() }
    }

    /**
     * fillMaxSize followed by padding(24.dp) insets the icon on every side. For example, inside a
     * 120 by 120 dp parent the drawable gets a 72 by 72 dp area.
     */
    private val tooltipAnchorIcon: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_tooltip_anchor,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
        )
    }

    /**
     * rememberTooltipState runs in the caller's composition, so each place this box is composed
     * keeps its own shown or hidden state. The position provider places the tooltip above the
     * anchor icon.
     */
    val tooltipBox: @Composable ColumnScope.() -> Unit = {
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
                TooltipAnchorPosition.Above
            ),
            tooltip = anchorTooltip,
            state = rememberTooltipState(),
            content = tooltipAnchorIcon
        )
    }

    private val errorHintText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.error_hint)
        )
    }

    /**
     * Shows the error_hint text, the same string that errorIconText uses as its content
     * description, so the tooltip and the spoken label match.
     */
    val errorHintTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip {
            errorHintText()
        }
    }

    /**
     * Modifier order matters here: the 16 dp start padding is applied first and the 20 dp size
     * after it, so the icon occupies 20 by 20 dp within a 36 dp wide footprint. With the order
     * reversed, the padding would come out of the 20 dp box.
     */
    val errorIconText: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_error,
            contentDescription = stringResource(Res.string.error_hint),
            tint = MaterialTheme.colorScheme.error,
            modifier = Modifier
                .padding(start = 16.dp)
                .size(20.dp)
        )
    }

    val iconLabel: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_label,
            contentDescription = stringResource(Res.string.label_description)
        )
    }

    val infoIcon: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_info,
            contentDescription = stringResource(Res.string.info_description)
        )
    }

    /**
     * Uses the same ic_action drawable as the small and large ticket icons, but gives it an
     * action_description label so it is announced.
     */
    val avatarLabel: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_action,
            contentDescription = stringResource(Res.string.action_description)
        )
    }

    private val truncatedTooltipText: @Composable () -> Unit = {
        Text(stringResource(Res.string.truncated_text))
    }

    /**
     * Shows the full truncated_text string. It pairs with ellipsisText, which shows the same
     * string cut to one line.
     */
    val truncatedTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip { truncatedTooltipText() }
    }

    /**
     * maxLines = 1 with TextOverflow.Ellipsis cuts any text that is wider than the available width
     * and ends it with an ellipsis, so a long value fits one line.
     */
    val ellipsisText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.truncated_text),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }

    val iconText: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_info,
            contentDescription = stringResource(Res.string.info_detail)
        )
    }

    val detailText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.detail_text))
    }

    /**
     * This and iconSpacedSecondaryLabel share the ic_button icon and IconSpacing gap and differ
     * only in the label string resource.
     */
    val iconSpacedLabel: @Composable RowScope.() -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_button,
            contentDescription = null
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(Res.string.button_primary))
    }

    val iconSpacedSecondaryLabel: @Composable RowScope.() -> Unit = {
        IconComponent(
            icon = Res.drawable.ic_button,
            contentDescription = null
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(Res.string.button_secondary))
    }

    val footerText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.footer_text))
    }

    /**
     * The RowScope receiver lets this fill a row-shaped slot, unlike the plain optionTitle and
     * optionSubtitle lambdas.
     */
    val rowOption: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.row_option))
    }

    val optionTitle: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.option_title))
    }

    val optionSubtitle: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.option_subtitle))
    }

    val summaryText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.summary_text))
    }
    /**
     * The RowScope receiver suits a row slot, while summaryText above has no receiver and can go
     * in any plain slot.
     */
    val summaryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.summary_label))
    }

    /**
     * This and the next two tags share the labelMedium typography and differ only in their string
     * resource.
     */
    val tagPrimary: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.tag_primary),
            style = MaterialTheme.typography.labelMedium
        )
    }

    val tagSecondary: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.tag_secondary),
            style = MaterialTheme.typography.labelMedium
        )
    }

    val tagTertiary: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.tag_tertiary),
            style = MaterialTheme.typography.labelMedium
        )
    }
}
