/*
 * Shows tickets in a vertical lazy list, from either a fixed list or a paged source. Both
 * TicketList overloads hand their data to a matching ticketItems extension, which adds one
 * TicketRow and a divider per ticket, keyed by the ticket's key, or a single centered message when
 * there is nothing to show. TicketRow turns a possibly null ticket into a Material ListItem. The
 * headline holds the number and total, the overline the creation time, and the supporting text the
 * vendor or driver, label and description, with an optional picture and a container color for
 * voided tickets. Null tickets are paging placeholders: they show "Loading..." and leave the other
 * text blank.
 */
package com.dortano.compose.components

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.empty_ticket_list
import com.dortano.compose.theme.StatusPalette
import com.dortano.compose.theme.statusPalette
import com.dortano.core.common.util.DateFormatter.format as formatTimestamp
import com.dortano.core.common.value.MoneyFormatter.format as formatMoney
import com.dortano.core.model.Picture
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.displayNumber
import com.dortano.core.model.secondaryLabel
import com.dortano.core.model.total

import kotlinx.collections.immutable.ImmutableList

import org.jetbrains.compose.resources.stringResource

@Composable
fun TicketList(
    tickets: ImmutableList<Ticket>,
    onTicketClicked: (Ticket) -> Unit,
    modifier: Modifier = Modifier
) {
    // ImmutableList is a List, so this resolves to the plain-list ticketItems overload.
    LazyColumn(
        modifier = modifier,
        content = { ticketItems(tickets, onTicketClicked) }
    )
}

@Composable
fun TicketList(
    tickets: LazyPagingItems<Ticket>,
    onTicketClicked: (Ticket) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier,
        content = { ticketItems(tickets, onTicketClicked) }
    )
}

fun LazyListScope.ticketItems(
    tickets: List<Ticket>,
    onTicketClicked: (Ticket) -> Unit
) {
    when {
        // An empty list yields exactly one message item and no rows or dividers.
        tickets.isEmpty() -> {
            item {
                EmptyTicketList()
            }
        }

        else -> {
            // Compose requires keys to be unique within the list, so two tickets sharing a key
            // would break the column.
            items(tickets, key = ::ticketKey) { ticket ->
                TicketRow(ticket, onClick = {
                    onTicketClicked(ticket)
                })
                HorizontalDivider()
            }
        }
    }
}

fun LazyListScope.ticketItems(
    tickets: LazyPagingItems<Ticket>,
    onTicketClicked: (Ticket) -> Unit
) {
    when {
        // The branch order matters: rows win whenever any item exists, even while more pages load.
        // With zero items and a first load still running, no branch matches and the list stays
        // blank.
        tickets.itemCount > 0 -> {
            // The key lambda only sees loaded tickets, because itemKey supplies its own key for
            // null placeholders.
            items(tickets.itemCount, key = tickets.itemKey(::ticketItemKey)) { index ->
                // Placeholders are null while the page is still loading
                val ticket = tickets[index]
                // A tap on a placeholder row does nothing, because invokeTicketClick drops null
                // tickets.
                TicketRow(ticket, onClick = {
                    invokeTicketClick(ticket, onTicketClicked)
                })
                HorizontalDivider()
            }
        }

        // Reaching the end of pagination with zero items means the source is truly empty.
        tickets.loadState.append.endOfPaginationReached -> {
            item {
                TicketListMessage(stringResource(Res.string.empty_ticket_list))
            }
        }

        // A failed refresh shows the same empty-list text as a genuinely empty result, not an
        // error message.
        tickets.loadState.refresh is LoadState.Error -> {
            item {
                TicketListMessage(stringResource(Res.string.empty_ticket_list))
            }
        }
    }
}

private fun ticketKey(ticket: Ticket): Any = ticket.key

private fun ticketItemKey(ticket: Ticket): Any = ticket.key

@Composable
internal fun EmptyTicketList() {
    TicketListMessage(stringResource(Res.string.empty_ticket_list))
}

@Composable
internal fun TicketListMessage(text: String) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(text, modifier = Modifier.padding(16.dp))
    }
}

@Composable
fun TicketRow(
    ticket: Ticket?,
    onClick: () -> Unit,
    trailingContent: (@Composable () -> Unit)? = null
) {
    // Copying into a local val lets the smart cast hold inside the lambda below.
    val picture = ticket?.picture
    var leadingContent: (@Composable () -> Unit)? = null
    // Without a picture the leading slot stays null, so ListItem reserves no space for it.
    if (picture != null) {
        leadingContent = { TicketPicture(picture) }
    }
    // The slots are used out of their usual roles: the overline holds the timestamp and the
    // supporting line holds the secondary text.
    ListItem(
        headlineContent = { TicketHeadline(ticket) },
        modifier = Modifier.clickable(onClick = { invokeAction(onClick) }),
        overlineContent = { TicketSubtitle(ticket) },
        supportingContent = { TicketTrailing(ticket) },
        leadingContent = leadingContent,
        trailingContent = trailingContent,
        colors = ListItemDefaults.colors(
            containerColor = statusColor(ticket?.status, MaterialTheme.statusPalette)
        )
    )
}

@Composable
fun TicketSecondaryText(ticket: Ticket) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The vendor's name wins over the driver's, and the text is skipped when both are
        // missing.
        val subContestName = (ticket.vendor ?: ticket.driver)?.name
        subContestName?.let {
            Text(it, modifier = Modifier.padding(end = 16.dp), maxLines = 1)
        }
        // Like the name, the label and the description are each skipped when null, so a row may
        // show zero to three texts.
        ticket.secondaryLabel?.let {
            Text(it, modifier = Modifier.padding(end = 16.dp), maxLines = 1)
        }
        val description = ticket.description
        description?.let { Text(it, maxLines = 1) }
    }
}

// Voided tickets get their own container color
private fun statusColor(status: TicketStatus?, palette: StatusPalette): Color =
    if (status == TicketStatus.VOIDED) palette.voidedContainer else Color.Unspecified

private fun invokeAction(action: () -> Unit) {
    action()
}

private fun invokeTicketClick(ticket: Ticket?, onTicketClicked: (Ticket) -> Unit) {
    if (ticket != null) {
        onTicketClicked(ticket)
    }
}

@Composable
private fun TicketHeadline(ticket: Ticket?) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // A null ticket shows "Loading...", and a loaded ticket with no display number shows "--".
        val ticketNumber = if (ticket != null) ticket.displayNumber ?: "--" else "Loading..."
        Text(ticketNumber, maxLines = 1, style = MaterialTheme.typography.titleLarge)
        // A null result from formatMoney becomes empty text. The cost is aligned to the end of the
        // same Box, so a long number can run under it.
        val cost =
            if (ticket != null) formatMoney(ticket.total(), ticket.currency) ?: "" else ""
        Text(
            cost,
            modifier = Modifier.align(Alignment.CenterEnd),
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

@Composable
private fun TicketSubtitle(ticket: Ticket?) {
    // Placeholders get no overline text at all.
    if (ticket != null) {
        Text(
            formatTimestamp(
                ticket.createdAt
            ),
            maxLines = 1
        )
    }
}

@Composable
private fun TicketTrailing(ticket: Ticket?) {
    if (ticket != null) {
        TicketSecondaryText(ticket)
    }
}

@Composable
private fun TicketPicture(picture: Picture) {
    // The picture is cropped to fill a 64dp square with small rounded corners.
    PictureView(
        picture = picture,
        modifier = Modifier
            .size(64.dp)
            .clip(MaterialTheme.shapes.small),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        contentScale = ContentScale.Crop
    )
}
