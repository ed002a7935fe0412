/*
 * Renders a ticket as a scrollable list with one row per ticket item followed by a single summary
 * row. TicketItemList passes each item to ItemRow, wiring the row's click to onItemSelected, and
 * adds TicketTotalRow as the last lazy entry. Both row composables read LocalSettings for the
 * decimal count, and the summary row also uses its currency to convert the ticket total. Money
 * text goes through formatMoney, and labels come from generated string resources.
 */
package com.dortano.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortano.core.data.util.convertCurrency
import com.dortano.core.data.util.formatMoney
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.amount_by_count
import com.dortano.compose.generated.resources.amount_by_weight
import com.dortano.compose.generated.resources.unnamed_item
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketItem
import com.dortano.core.model.totalAmount
import com.dortano.core.model.weight.WeightUnit
import org.jetbrains.compose.resources.stringResource

@Composable
fun TicketItemList(
    ticket: Ticket,
    showTotal: Boolean,
    onItemSelected: (TicketItem) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // With propagateMinConstraints set to false, minimum size constraints from the caller's
    // modifier are not forced onto the LazyColumn.
    BoxWithConstraints(
        modifier = modifier,
        propagateMinConstraints = false,
    ) {
        LazyColumn(contentPadding = contentPadding) {
            // No key is given, so each item row is identified by its position in ticket.items.
            items(ticket.items) { item ->
                ItemRow(item = item, onClick = { onItemSelected(item) })
            }
            // The summary row is always appended after the items, even when showTotal is false,
            // because showTotal only changes which figures the row shows.
            item {
                TicketTotalRow(showTotal = showTotal, ticket = ticket)
            }
        }
    }
}

@Composable
private fun TicketTotalRow(showTotal: Boolean, ticket: Ticket?) {
    val currentSettings = LocalSettings.current
    // For a null ticket every derived value is null, so each text falls back to an empty string
    // through orEmpty and the trailing slot shows nothing.
    val ticketTotal = ticket?.totalAmount()
    val convertedTotal = ticketTotal?.let {
        // Conversion runs only when a total exists, and the currency is null when no settings are
        // provided.
        convertCurrency(it, currentSettings?.currency)
    }
    ListItem(
        headlineContent = {
            Column {
                // When showTotal is true, the headline stacks the converted total above the
                // unconverted one; otherwise it shows only the unconverted total.
                if (showTotal) {
                    Text(text = convertedTotal?.toString().orEmpty())
                }
                Text(text = ticketTotal?.toString().orEmpty())
            }
        },
        supportingContent = {
            Text(text = ticket?.items?.size?.toString().orEmpty())
        },
        trailingContent = {
            val shownTotal = if (showTotal) convertedTotal else ticketTotal
            if (shownTotal != null) {
                // The trailing figure is the converted total when showTotal is true and the raw
                // total otherwise, formatted with the configured decimals, which are null when no
                // settings are present.
                Text(text = formatMoney(shownTotal, currentSettings?.decimals))
            }
        },
    )
}

@Composable
private fun ItemRow(item: TicketItem, onClick: (() -> Unit)?) {

    // Settings may be null, so the decimal count passed to formatMoney below may also be null.
    val currentSettings = LocalSettings.current

    // Only rows with a click handler become clickable.
    val itemModifier = if (onClick != null) {
        Modifier.clickable { onClick?.invoke() }
    } else {
        Modifier
    }

    ListItem(
        headlineContent = {
            Text(
                text = item.name ?: stringResource(Res.string.unnamed_item),
                // Default fallback if item doesn't have a title.
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        modifier = itemModifier,
        supportingContent = {
            // Weighed items and counted items use different format strings.
            val priceText = if (item.weightUnit != WeightUnit.Count) {
                // The unit amount is formatted with null decimals, whereas the row's trailing
                // total uses the configured decimal count.
                stringResource(
                    Res.string.amount_by_weight,
                    formatMoney(
                        item.amount,
                        null,
                    )
                )
            } else {
                stringResource(
                    Res.string.amount_by_count,
                    formatMoney(
                        item.amount,
                        null,
                    )
                )
            }

            Text(
                text = priceText,
                maxLines = 1,
            )
        },
        leadingContent = {
            // First picture of the item in a fixed-size box.
            Box(
                modifier = Modifier.size(56.dp),
            ) {
                // For an item without pictures this is null, and it is passed to PictureView as
                // is.
                val firstPicture = item.pictures.firstOrNull()

                PictureView(
                    picture = firstPicture,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(MaterialTheme.shapes.small),
                    placeholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        trailingContent = {
            // Item total formatted with the configured decimal places.
            Box(
                modifier = Modifier.width(100.dp),
            ) {
                // The 100 dp box with top-end alignment keeps item totals right-aligned to the
                // same edge in every row.
                Text(
                    text = formatMoney(
                        item.total,
                        currentSettings?.decimals
                    ),
                    modifier = Modifier.align(Alignment.TopEnd),
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        },
    )
}
