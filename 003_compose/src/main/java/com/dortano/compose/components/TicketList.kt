/*
 * Renders tickets as Compose lazy lists, either from a fully loaded immutable list or from a
 * Paging source. Both paths build one TicketRow per ticket, followed by a divider. TicketRow
 * stacks the ticket number, total amount, date, TicketSecondaryText and an optional picture, then
 * draws a line over voided tickets. Keys from TicketKeys keep each row tied to its ticket across
 * recomposition.
 */
package com.dortano.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import com.dortano.compose.util.PagingUtils
import com.dortano.core.data.util.DateFormatter
import com.dortano.core.data.util.MoneyFormatter
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.empty_ticket_list
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketAmounts
import com.dortano.core.model.TicketKeys
import com.dortano.core.model.TicketStatus
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.compose.resources.stringResource

@Composable
fun TicketList(modifier: Modifier = Modifier, list: ImmutableList<Ticket>, onSelect: (Ticket) -> Unit) {
  // An empty list shows a centered message instead of an empty LazyColumn, and the caller's
  // modifier goes to that message's Box.
  if (list.isEmpty()) {
    EmptyTicketList(modifier = modifier)
  } else {
    LazyColumn(modifier = modifier) {
      populateTicketItems(list, onSelect)
    }
  }
}

@Composable
fun TicketPagedList(modifier: Modifier = Modifier, pagedTickets: LazyPagingItems<Ticket>, onTicketClick: (Ticket) -> Unit) {
  val isLoading = PagingUtils.isLoading(pagedTickets)
  when {
    // Loading is checked before the count, so a source that is still loading with zero items shows
    // the loading text rather than the empty message.
    isLoading -> Text("Ticket list is loading")
    pagedTickets.itemCount <= 0 -> EmptyTicketList(modifier = modifier)
    else -> {
      LazyColumn(modifier = modifier) {
        populatePagedTickets(pagedTickets, onTicketClick)
      }
    }
  }
}

@Composable
private fun EmptyTicketList(modifier: Modifier) {
  Box(modifier = modifier) {
    Text(text = stringResource(Res.string.empty_ticket_list), modifier = Modifier.padding(16.dp).align(Alignment.Center))
  }
}

@Composable
fun TicketRow(ticket: Ticket?, onClick: () -> Unit, onSettings: (@Composable () -> Unit)? = null) {
  // The currency may be null when LocalSettings provides no value, and it is passed to
  // MoneyFormatter unchanged.
  val currency = LocalSettings.current?.currency
  Box {
    val picture = ticket?.picture
    ListItem(
      headlineContent = {
        Box(modifier = Modifier.fillMaxWidth()) {
          // There are three cases here: a null ticket (a paging placeholder) shows "Loading...", a
          // ticket with no number shows "--", and number 42 shows "#42".
          val numberText = if (ticket != null) ticket.number?.let { "#$it" } ?: "--" else "Loading..."
          Text(text = numberText, maxLines = 1, style = MaterialTheme.typography.titleLarge)
          // The amount is an empty string when the ticket is null or totalAmount yields null, so
          // the headline keeps its right-aligned slot.
          val amountText = ticket?.let { TicketAmounts.totalAmount(it) }
            ?.let { MoneyFormatter.format(it, currency) } ?: ""
          Text(
            text = amountText,
            modifier = Modifier.align(Alignment.CenterEnd),
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge,
          )
        }
      },
      modifier = Modifier.clickable(onClick = onClick),
      overlineContent = {
        if (ticket != null) {
          Text(text = DateFormatter.format(ticket.date), maxLines = 1)
        }
      },
      supportingContent = {
        if (ticket != null) {
          TicketSecondaryText(ticket)
        }
      },
      leadingContent = picture?.let {
        {
          PictureView(
            it,
            Modifier.size(64.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            contentScale = ContentScale.Crop,
            shape = MaterialTheme.shapes.small,
          )
        }
      },
      trailingContent = onSettings,
    )
    // Voided tickets are struck through with a line across the row
    if (ticket?.status == TicketStatus.VOIDED) {
      HorizontalDivider(
        modifier = Modifier.align(Alignment.Center).padding(horizontal = 8.dp),
        color = MaterialTheme.colorScheme.error,
      )
    }
  }
}

@Composable
fun TicketSecondaryText(ticket: Ticket) {
  Row {
    val baseStyle = LocalTextStyle.current
    // Voided tickets get line-through on each secondary text as well, on top of the divider drawn
    // across the row.
    val style = if (ticket.status == TicketStatus.VOIDED) {
      baseStyle.copy(textDecoration = TextDecoration.LineThrough)
    } else {
      baseStyle
    }
    // Each of the three parts shows only when it is non-null. Only the first two carry end
    // padding, so the notes at the end leave no trailing gap.
    ticket.contact?.name?.let {
      Text(text = it, modifier = Modifier.padding(end = 16.dp), maxLines = 1, style = style)
    }
    TicketAmounts.summaryText(ticket)?.let {
      Text(text = it, modifier = Modifier.padding(end = 16.dp), maxLines = 1, style = style)
    }
    ticket.notes?.let {
      Text(text = it, maxLines = 1, style = style)
    }
  }
}

/**
 * Both key helpers delegate to TicketKeys.key, so plain and paged lists identify a ticket the same
 * way.
 */
private fun ticketKey(ticket: Ticket): Any {
  return TicketKeys.key(ticket)
}

private fun pagedTicketKey(ticket: Ticket): Any {
  return TicketKeys.key(ticket)
}

private fun LazyListScope.populateTicketItems(
  list: ImmutableList<Ticket>,
  onSelect: (Ticket) -> Unit,
) {
  // Keys must be unique within the list. LazyColumn throws on duplicate keys, so two tickets
  // mapping to the same key would crash the list.
  items(list, key = { ticketKey(it) }) { ticket ->
    TicketRow(ticket, { with(onSelect) { invoke(ticket) } })
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
  }
  // Only the plain list ends with this 16dp spacer below its last divider.
  item {
    Spacer(modifier = Modifier.height(16.dp))
  }
}

private fun LazyListScope.populatePagedTickets(
  pagedTickets: LazyPagingItems<Ticket>,
  onTicketClick: (Ticket) -> Unit,
) {
  // itemKey gives null placeholders a key based on their index. Indexing pagedTickets with get
  // also tells Paging which position is being shown, which can trigger loading of the next page.
  items(pagedTickets.itemCount, key = pagedTickets.itemKey { pagedTicketKey(it) }) { index ->
    val ticket = pagedTickets[index]
    // Clicking a placeholder row does nothing, because the callback needs a loaded ticket.
    TicketRow(ticket, { ticket?.let { with(onTicketClick) { invoke(it) } } })
    HorizontalDivider()
  }
}
