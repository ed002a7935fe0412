/*
 * Holds the ticket screen's fixed pieces of UI as composable lambdas in one singleton object, so a
 * screen can pass them straight into Material slots such as button content, icons and tooltips.
 * Most labels come from generated string resources through stringResource, which resolves them
 * when the lambda runs, and a few use literal strings. Some lambdas are built from others: each
 * tooltip wraps a text lambda in PlainTooltip, and iconTooltipBox joins labelTooltip with
 * paddedIcon. Those references sit inside lambda bodies, so they are read during composition,
 * after the object has set every field, and declaration order does not matter.
 */
package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.ticket_action_label
import com.dortano.compose.generated.resources.ticket_alternate_icon_description
import com.dortano.compose.generated.resources.ticket_detail_text
import com.dortano.compose.generated.resources.ticket_dialog_label
import com.dortano.compose.generated.resources.ticket_extra_icon_description
import com.dortano.compose.generated.resources.ticket_header_label
import com.dortano.compose.generated.resources.ticket_header_section_label
import com.dortano.compose.generated.resources.ticket_icon_description
import com.dortano.compose.generated.resources.ticket_icon_tooltip_text
import com.dortano.compose.generated.resources.ticket_info_label
import com.dortano.compose.generated.resources.ticket_item_label
import com.dortano.compose.generated.resources.ticket_no_customer_label
import com.dortano.compose.generated.resources.ticket_no_vehicle_text
import com.dortano.compose.generated.resources.ticket_notice_text
import com.dortano.compose.generated.resources.ticket_secondary_action_label
import com.dortano.compose.generated.resources.ticket_summary_text

/**
 * This object contains composables used in ticket screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object TicketScreenComposables {

    /**
     * The icon has a null description, so accessibility services skip it and any label must come
     * from the control that hosts it.
     */
    val emptyIcon = @Composable {
        Icon(
            imageVector = Icons.Default.Payments,
            contentDescription = null,
        )
    }

    /**
     * The RowScope argument is ignored; the parameter exists only so the lambda fits the slot type it is
     * passed to. The icon has no description because the Text after it carries the label for
     * accessibility services.
     */
    val headerSection = @Composable { _: RowScope ->
        Icon(
            imageVector = Icons.Default.Block,
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )

        // This is the standard Material gap between a button icon and its label. Without it the
        // text would sit directly against the icon.
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))

        Text(
            text = stringResource(Res.string.ticket_header_section_label),
        )
    }

    /**
     * It uses the same icon, spacer and text layout as headerSection, with a different icon and
     * label. Keep the two in step if button styling changes.
     */
    val infoSection = @Composable { _: RowScope ->
        Icon(
            imageVector = Icons.Default.Pause,
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )

        Spacer(Modifier.width(ButtonDefaults.IconSpacing))

        Text(
            text = stringResource(Res.string.ticket_info_label),
        )
    }

    /**
     * The label is held to one line, and a longer one is cut off with an ellipsis instead of
     * wrapping and making its container taller.
     */
    val styledText = @Composable {
            Text(
                text = stringResource(Res.string.ticket_item_label),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
    }

    /**
     * The three arrow icons share one image and differ only in their description resource, so each
     * place that uses one is announced with its own wording.
     */
    val alternateTitledIcon = @Composable {
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = stringResource(Res.string.ticket_alternate_icon_description),
        )
    }

    val extraTitledIcon = @Composable {
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = stringResource(Res.string.ticket_extra_icon_description),
        )
    }

    /**
     * It uses a literal string rather than a resource, so unlike the resource-backed texts it does
     * not change with the locale.
     */
    val customerDoNotBuyText = @Composable {
        Text(text = "Customer Do Not Buy")
    }

    /**
     * PlainTooltip is an extension on TooltipScope, so it needs the scope that TooltipBox passes
     * in. resourceText is declared below, but it is only read when this lambda runs.
     */
    val resourceTooltip = @Composable { scope: TooltipScope ->
        scope.PlainTooltip(
            content = resourceText,
        )
    }

    val resourceText = @Composable {
            Text(
                text = stringResource(Res.string.ticket_item_label),
            )
    }

    val titledIcon = @Composable {
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = stringResource(Res.string.ticket_icon_description),
        )
    }

    /**
     * The ColumnScope parameter is unused and only matches the slot type. rememberTooltipState
     * keeps the tooltip's shown or hidden state across recompositions.
     */
    val iconTooltipBox = @Composable { _: ColumnScope ->
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = labelTooltip,
            state = rememberTooltipState(),
            content = paddedIcon,
        )
    }

    /**
     * fillMaxSize comes before padding, so the icon first takes all the space it is given and is
     * then inset by 24dp on each side. In a 120dp box, for example, the drawn icon is 72dp square.
     */
    val paddedIcon = @Composable {
        Icon(
            imageVector = Icons.Default.AddAPhoto,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(24.dp),
        )
    }

    /**
     * It reads the same resource as dialogLabelText, but this variant takes a RowScope so it fits
     * a button content slot, while dialogLabelText takes no parameter.
     */
    val dialogButtonText = @Composable { _: RowScope ->
        Text(
            text = stringResource(Res.string.ticket_dialog_label),
        )
    }

    /**
     * These texts set no style of their own, so they take the text style and content color of
     * whatever slot renders them.
     */
    val noticeText = @Composable {
        Text(text = stringResource(Res.string.ticket_notice_text))
    }

    val detailText = @Composable {
        Text(
            text = stringResource(Res.string.ticket_detail_text),
        )
    }

    val summaryText = @Composable {
        Text(
            text = stringResource(Res.string.ticket_summary_text),
        )
    }

    val secondaryActionText = @Composable { _: RowScope ->
        Text(text = stringResource(Res.string.ticket_secondary_action_label))
    }

    /**
     * The message has no maxLines, so it wraps over as many lines as its container allows.
     */
    val zeroPriceWarningText = @Composable {
        Text(text = "This ticket contains an item with a zero price. Are you sure that you want to pay this ticket?")
    }

    val confirmPayingTicketText = @Composable{
        Text(text = "Confirm paying ticket")
    }

    val dialogLabelText = @Composable {
        Text(
            text = stringResource(Res.string.ticket_dialog_label),
        )
    }

    val actionText = @Composable { _: RowScope ->
        Text(
            text = stringResource(Res.string.ticket_action_label),
        )
    }

    /**
     * iconTooltipBox uses this tooltip. labelText is read only when this lambda runs, so it can be
     * declared later in the object.
     */
    val labelTooltip = @Composable { scope: TooltipScope ->
        scope.PlainTooltip(
            content = labelText,
        )
    }

    val labelText = @Composable {
        Text(
            text = stringResource(Res.string.ticket_icon_tooltip_text),
        )
    }

    /**
     * A fixed white tint replaces the content color the icon would otherwise take from its
     * surroundings, so it stays white on any background.
     */
    val tintedIcon = @Composable {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            tint = Color.White,
        )
    }

    /**
     * The icon is sized to ButtonDefaults.IconSize, as in headerSection and infoSection, so all
     * three button rows render their icons at the same size.
     */
    val ticketHeaderRow = @Composable { _: RowScope ->
        Icon(
            imageVector = Icons.Default.Receipt,
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )

        Spacer(Modifier.width(ButtonDefaults.IconSpacing))

        Text(
            text = stringResource(Res.string.ticket_header_label),
        )
    }

    /**
     * The label is a literal string, not a resource, so it is the same in every locale.
     */
    val submitLeadsOnlineText = @Composable {
        Text(
            text = "Submit to LeadsOnline",
        )
    }

    /**
     * The descriptions on this icon and the next ones are literal strings, so screen readers
     * announce exactly this wording in every locale.
     */
    val moreIcon = @Composable {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "More",
        )
    }

    val printTicketIcon = @Composable {
        Icon(
            imageVector = Icons.Default.Print,
            contentDescription = "Print ticket",
        )
    }

    val printTicketText = @Composable {
        Text(
            text = "Print ticket",
        )
    }

    /**
     * It wraps printTicketText, which has the same words as printTicketIcon's description, so the
     * tooltip and the spoken label agree.
     */
    val printTicketTooltip = @Composable { scope: TooltipScope ->
        scope.PlainTooltip(
            content = printTicketText,
        )
    }

    val editDescriptionIcon = @Composable {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit description",
        )
    }

    val editDescriptionText = @Composable {
        Text(
            text = "Edit description",
        )
    }

    /**
     * It has the same shape as printTicketTooltip and reuses editDescriptionText, so the tooltip
     * matches the edit icon's description.
     */
    val editDescriptionTooltip = @Composable {
            scope: TooltipScope ->
        scope.PlainTooltip(
            content = editDescriptionText,
        )
    }

    /** The customer card's button, which takes the customer off the ticket. */
    val customerActionIcon = @Composable {
        // With a null description, screen readers say nothing for the icon itself, and the meaning
        // is left to the button around it.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
        )
    }

    /** The picture card's button, which takes the picture again. */
    val iconSpacer = @Composable {
        // This camera icon also has no description, so it is silent to accessibility services,
        // like customerActionIcon.
        Icon(
            imageVector = Icons.Default.PhotoCamera,
            contentDescription = null,
        )
    }

    /** A vehicle belongs to a customer, so the tooltip says the customer is still missing. */
    val vehicleTooltip = @Composable { scope: TooltipScope ->
        scope.PlainTooltip {
            // Unlike the other tooltips, this text is built inline instead of reusing a separate
            // text field.
            Text(text = stringResource(Res.string.ticket_no_customer_label))
        }
    }

    /**
     * The message is kept to one line with an ellipsis, as in styledText, so a long translation
     * cannot make the layout taller.
     */
    val vehicleTooltipContent = @Composable {
        Text(
            text = stringResource(Res.string.ticket_no_vehicle_text),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    /**
     * The void and zero-price dismiss texts are identical but kept as separate fields, so either
     * dialog's button can change without affecting the other.
     */
    val voidDialogDismissText = @Composable { _: RowScope ->
        Text(text = stringResource(Res.string.cancel))
    }

    val zeroPriceDialogDismissText = @Composable { _: RowScope ->
        Text(text = stringResource(Res.string.cancel))
    }
}
