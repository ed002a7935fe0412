/*
 * Renders a ticket's line items as a scrollable list, with a totals footer under it.
 * TicketItemList gives the LazyColumn the leftover height, then draws a divider and
 * TicketTotalRow. addTicketItems emits commodity rows first and rounding adjustments after them,
 * keying both by item.key. When the ticket is null the list is empty and every footer value shows
 * "-". Weights go through formatWeight, imported under the alias format, so each format call picks
 * the weight or money overload by its arguments.
 */
package com.dortano.compose.components

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.rounding_adjustment
import com.dortano.compose.generated.resources.ticket_gross_weight
import com.dortano.compose.generated.resources.ticket_net_weight
import com.dortano.compose.generated.resources.ticket_tare_weight
import com.dortano.compose.generated.resources.total
import com.dortano.compose.generated.resources.unnamed_item
import com.dortano.compose.util.LocalAccount
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneyFormatter.format
import com.dortano.core.common.value.MoneyFormatter.formatWeight as format
import com.dortano.core.model.ItemType
import com.dortano.core.model.Ticket
import com.dortano.core.model.Item
import com.dortano.core.model.grossWeight
import com.dortano.core.model.netWeight
import com.dortano.core.model.tareWeight
import com.dortano.core.model.total
import com.dortano.core.model.weight.UnitOfMeasure

import io.fluidsonic.currency.Currency

@Composable
fun TicketItemList(
    ticket: Ticket?,
    itemClicked: ((Item) -> Unit)?,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) makes the list take only the height left by the divider and total row, so the
        // footer stays visible below the list.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            contentPadding = contentPadding,
            content = { addTicketItems(ticket, itemClicked) }
        )

        HorizontalDivider()

        TicketTotalRow(ticket)
    }
}

@Composable
private fun TicketTotalRow(
    ticket: Ticket?,
) {
    // The total is computed once here and passed down. It is null exactly when the ticket is null,
    // which TicketTotalPrice depends on.
    val totalPrice = ticket?.total()
    // All three footer weights are labeled with the account's default unit, not with any item's
    // own unit.
    val defaultUnitOfMeasure = LocalAccount.current.defaultUnitOfMeasure

    ListItem(
        headlineContent = { Text(stringResource(Res.string.total)) },
        modifier = Modifier
            .fillMaxWidth(),
        supportingContent = { TicketTotalWeights(ticket, defaultUnitOfMeasure) },
        trailingContent = { TicketTotalPrice(totalPrice, ticket) },
    )
}

@Composable
private fun TicketTotalWeights(
    ticket: Ticket?,
    measure: UnitOfMeasure,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each weight falls back to "-" on its own, so a null ticket gives "-" in all three
        // labels.
        val gross = ticket?.let { format(it.grossWeight) } ?: "-"
        Text(
            text = stringResource(Res.string.ticket_gross_weight, gross, measure.abbreviation),
        )

        val tare = ticket?.let { format(it.tareWeight) } ?: "-"
        Text(
            text = stringResource(Res.string.ticket_tare_weight, tare, measure.abbreviation),
        )

        val net = ticket?.let { format(it.netWeight) } ?: "-"
        Text(
            text = stringResource(Res.string.ticket_net_weight, net, measure.abbreviation),
        )
    }
}

@Composable
private fun TicketTotalPrice(
    totalPrice: Money?,
    ticket: Ticket?,
) {
    // ticket!! assumes a non-null totalPrice comes with a non-null ticket, as TicketTotalRow
    // guarantees. A caller passing a total without a ticket would throw here.
    val formattedPrice = totalPrice
        ?.let { format(totalPrice, ticket!!.currency) }
        ?: "-"

    Text(formattedPrice, style = MaterialTheme.typography.headlineSmall)
}

private fun LazyListScope.addTicketItems(ticket: Ticket?, itemClicked: ((Item) -> Unit)?) {
    ticket?.let {
        // Only COMMODITY and ROUNDING_ADJUSTMENT items are shown, and items of any other type are
        // dropped. Commodities keep their order in ticket.items.
        val items = ticket.items.filter { it.type == ItemType.COMMODITY }
        val adjustments = ticket.items.filter { it.type == ItemType.ROUNDING_ADJUSTMENT }

        // Divider rule example: with three commodities and no adjustments, dividers follow indexes
        // 0 and 1 only. If one adjustment exists, a divider also follows index 2 to separate it.
        itemsIndexed(
            items,
            key = { _, item -> item.key },
        ) { index: Int, item: Item ->
            ItemRow(item, ticket.currency, itemClicked?.let { { it(item) } })
            // No divider after the last commodity unless adjustments follow
            if (index < items.lastIndex || adjustments.isNotEmpty()) {
                HorizontalDivider()
            }
        }

        // The empty 56dp leading box and the 100dp trailing box match ItemImage and ItemPrice, so
        // adjustment rows line up with commodity rows.
        items(adjustments, key = Item::key) { item ->
            ListItem(
                headlineContent = { Text(stringResource(Res.string.rounding_adjustment)) },
                leadingContent = { Box(modifier = Modifier.size(56.dp)) },
                trailingContent = {
                    Box(
                        modifier = Modifier.width(100.dp)
                    ) {
                        Text(
                            modifier = Modifier.align(Alignment.TopEnd),
                            text = format(item.amount, ticket.currency),
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun ItemRow(
    item: Item,
    currency: Currency,
    onItemClicked: (() -> Unit)?,
) {
    // The clickable modifier is only added when a callback exists, so read-only lists get no click
    // handling or ripple.
    val modifier = if (onItemClicked != null) Modifier.clickable { onItemClicked?.invoke() } else Modifier

    ListItem(
        headlineContent = { ItemName(item) },
        modifier = modifier,
        supportingContent = { ItemDetails(item, currency) },
        leadingContent = { ItemImage(item) },
        trailingContent = { ItemPrice(item, currency) },
    )
}

@Composable
private fun ItemName(item: Item) {
    // A null name falls back to the localized unnamed-item string.
    val name = item.name
        ?: stringResource(Res.string.unnamed_item)
    Text(
        name,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun ItemDetails(
    item: Item,
    currency: Currency
) {
    val weight = format(item.weight)
    // The text is built as "<weight> <unit>" plus an optional " | <price>/<pricing unit>". If
    // price is null, or its formatting returns null, the suffix is empty. A missing pricing unit
    // leaves the unit parts blank but keeps their separators.
    val measure = item.pricingUnit?.unitOfMeasure?.abbreviation ?: ""
    val price = item.price?.let { price ->
        format(price, currency)?.let { " | $it/${item.pricingUnit?.abbreviation.orEmpty()}" }
    } ?: ""

    Text(
        text = "$weight $measure$price",
        maxLines = 1,
    )
}

@Composable
private fun ItemImage(
    item: Item
) {
    Box(
        modifier = Modifier.size(56.dp)
    ) {
        // Only the first picture is shown; with no pictures, PictureView receives null.
        PictureView(
            picture = item.pictures.firstOrNull(),
            modifier = Modifier
                .align(Alignment.Center)
                .clip(MaterialTheme.shapes.small),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ItemPrice(
    item: Item,
    currency: Currency,
) {
    Box(
        modifier = Modifier.width(100.dp)
    ) {
        // The amount is right-aligned in a fixed 100dp box so amounts line up across rows.
        Text(
            text = format(item.amount, currency),
            modifier = Modifier.align(Alignment.TopEnd),
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
