package com.dortano.compose.components

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.core.data.util.convertAmount
import com.dortano.core.data.util.formatAmount
import com.dortano.core.data.util.formatUnitPrice
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.converted_total
import com.dortano.compose.generated.resources.total
import com.dortano.compose.generated.resources.unnamed_item
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketItem
import com.dortano.core.model.TicketKeys
import com.dortano.core.model.totalAmount
import com.dortano.core.model.totalGrossWeight
import com.dortano.core.model.totalNetWeight
import com.dortano.core.model.totalTareWeight
import com.seanproctor.datatable.DataColumn
import com.seanproctor.datatable.TableColumnWidth
import com.seanproctor.datatable.material3.DataTable
import com.seanproctor.datatable.rememberDataTableState
import org.jetbrains.compose.resources.stringResource

// Wide layouts show the items as a data table with a totals row; narrow ones as a list followed by the totals.
@Composable
internal fun BoxWithConstraintsScope.TicketItemListContent(
    itemsHolder: PaddingValues,
    ticket: Ticket?,
    onItemClick: ((TicketItem) -> Unit)?,
    showTotals: Boolean,
) {
    // localeCurrency may be null. Its fraction digits and rate are then passed on as null.
    val localeCurrency = LocalCurrency.current

    // Wide layouts (maxWidth from the BoxWithConstraints scope, 720.dp or more) get the table.
    // Anything narrower falls through to the list and totals below.
    if (maxWidth >= 720.dp) {
        val tableState = rememberDataTableState()
        DataTable(
            columns = listOf(
                DataColumn(
                    width = TableColumnWidth.Wrap,
                    header = TicketItemListSlots.pictureHeader,
                ),
                DataColumn(
                    width = TableColumnWidth.Flex(1f),
                    header = TicketItemListSlots.nameHeader,
                ),
                DataColumn(
                    alignment = Alignment.CenterEnd,
                    width = TableColumnWidth.Wrap,
                    header = TicketItemListSlots.grossWeightHeader,
                ),
                DataColumn(
                    alignment = Alignment.CenterEnd,
                    width = TableColumnWidth.Wrap,
                    header = TicketItemListSlots.tareWeightHeader,
                ),
                DataColumn(
                    alignment = Alignment.CenterEnd,
                    width = TableColumnWidth.Wrap,
                    header = TicketItemListSlots.netWeightHeader,
                ),
                DataColumn(
                    alignment = Alignment.CenterEnd,
                    width = TableColumnWidth.Wrap,
                    header = TicketItemListSlots.unitPriceHeader,
                ),
                DataColumn(
                    alignment = Alignment.CenterEnd,
                    width = TableColumnWidth.Wrap,
                    header = TicketItemListSlots.amountHeader,
                ),
            ),
            modifier = Modifier.fillMaxWidth().padding(itemsHolder),
            state = tableState,
        ) {
            if (ticket != null) {
                // A null ticket or null items list adds no item rows, leaving only the totals row.
                ticket.items?.forEach { item ->
                    row {
                        // With no handler, onClick stays null rather than an empty lambda.
                        onClick = if (onItemClick != null) {
                            { onItemClick(item) }
                        } else {
                            null
                        }
                        cell {
                            PictureView(
                                picture = item.pictures.firstOrNull(),
                                modifier = Modifier.size(40.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                contentScale = ContentScale.Crop,
                                shape = MaterialTheme.shapes.small,
                            )
                        }
                        cell {
                            Text(
                                text = item.name ?: stringResource(Res.string.unnamed_item),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // A missing gross or tare weight is shown as zero. Net weight and amount
                        // are formatted as given.
                        cell {
                            Text(
                                text = formatAmount(item.grossWeight ?: BigDecimal.ZERO),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        cell {
                            Text(
                                text = formatAmount(item.tareWeight ?: BigDecimal.ZERO),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        cell {
                            Text(
                                text = formatAmount(item.netWeight),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The unit price uses the currency's fraction digits, then "/" and the
                        // unit's abbreviation.
                        cell {
                            Text(
                                text = formatUnitPrice(
                                    item.unitPrice ?: BigDecimal.ZERO,
                                    localeCurrency?.fractionDigits,
                                ) + "/" + item.unit.abbreviation,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The item amount uses the currency's fraction digits but is not converted
                        // with the rate. Only the footer total can be converted.
                        cell {
                            Text(
                                text = formatAmount(item.amount, localeCurrency?.fractionDigits),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }
            }
            // The totals row is always added, even when ticket is null. In that case every total
            // cell shows "--".
            row {
                // This is null when ticket is null, so the amount cell falls back to "--".
                val totalAmount = ticket?.totalAmount()
                val totalDisplayAmount = totalAmount?.let { value ->
                    convertAmount(value, localeCurrency?.rate)
                }
                // The converted total is shown only when requested and when it differs from the original one.
                val shownAmount = if (showTotals && totalDisplayAmount != totalAmount) {
                    totalDisplayAmount
                } else {
                    totalAmount
                }
                // This uses the same condition as shownAmount, so the "converted" label appears
                // only when the converted value is shown. Change both together.
                val totalLabel = if (showTotals && totalDisplayAmount != totalAmount) {
                    Res.string.converted_total
                } else {
                    Res.string.total
                }
                isFooter = true
                // The footer row must have exactly one cell per column, in column order: picture,
                // label, gross, tare, net, unit price, amount. The slot cells fill the picture and
                // unit-price columns so the later cells stay aligned.
                cell(TicketItemListSlots.pictureFooter)
                cell {
                    Text(
                        text = stringResource(totalLabel),
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                cell {
                    Text(
                        text = ticket?.totalGrossWeight()?.let { formatAmount(it) } ?: "--",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                cell {
                    Text(
                        text = ticket?.totalTareWeight()?.let { formatAmount(it) } ?: "--",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                cell {
                    Text(
                        text = ticket?.totalNetWeight()?.let { formatAmount(it) } ?: "--",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                cell(TicketItemListSlots.unitPriceFooter)
                cell {
                    Text(
                        text = shownAmount?.let { formatAmount(it, localeCurrency?.fractionDigits) } ?: "--",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
        }
        // This scrollbar spans the full height along the end edge. It is driven by the same
        // tableState passed to the DataTable, so it tracks that table's scrolling.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(tableState.verticalScrollState),
            style = defaultScrollbarStyle(),
            modifier = Modifier.fillMaxHeight().align(Alignment.CenterEnd),
        )
        // This scrollbar spans the full width along the bottom edge, also driven by tableState.
        HorizontalScrollbar(
            adapter = rememberScrollbarAdapter(tableState.horizontalScrollState),
            style = defaultScrollbarStyle(),
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
        )
    } else {
        Column {
            // weight(1f) lets the list take the remaining height, so the spacer and totals stay
            // visible below it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = itemsHolder,
            ) {
                // A null ticket or null items list gives an empty list instead of skipping the
                // LazyColumn.
                val tickets = ticket?.items ?: emptyList()
                // Keys from TicketKeys.itemKey must be unique within the list, because the lazy
                // list rejects duplicate keys.
                items(
                    tickets,
                    key = { TicketKeys.itemKey(it) },
                ) { item ->
                    ItemRow(
                        value = item,
                        onClick = onItemClick?.let {
                            { it(item) }
                        },
                    )
                    // A divider follows every item, including the last one.
                    HorizontalDivider()
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The narrow layout delegates totals to TicketsTotal, passing the same showTotals
            // flag.
            TicketsTotal(showTotal = showTotals, ticket = ticket)
        }
    }
}
