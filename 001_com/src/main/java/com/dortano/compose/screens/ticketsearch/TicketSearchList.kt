/*
 * Renders a paged list of ticket search results with Jetpack Compose. TicketSearchList reads the
 * paging load state and chooses between a refresh bar, the result list and an empty state.
 * TicketSearchResults lays out one expandable row per result, scrolls back to the top when the
 * search arguments change, and shows a spinner while the next page appends. Each row can open to
 * list its items, and ItemRow borders the items that matchesFilters accepts. Search arguments flow
 * down into every row, and clicks flow back up through the callbacks.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey

import androidx.compose.material3.Switch
import com.dortano.compose.components.TicketRow
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.clearAllFilters
import com.dortano.compose.generated.resources.emptyLot
import com.dortano.compose.generated.resources.results_no_tickets_found
import com.dortano.compose.generated.resources.ticketSearchNoMatchingTicketsAdjustFilters
import com.dortano.compose.generated.resources.ticketSearchNoMatchingTicketsForQuery
import com.dortano.compose.generated.resources.ticketSearchWeightLine
import com.dortano.compose.generated.resources.ticket_search
import com.dortano.compose.theme.screenPadding
import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.toDisplayString
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.model.Item
import com.dortano.core.model.Ticket

import kotlinx.coroutines.flow.drop

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun TicketSearchList(
    modifier: Modifier,
    searchArguments: TicketSearchArguments,
    tickets: LazyPagingItems<TicketSearchResult>,
    ticketClickedCallback: (Ticket) -> Unit,
    onClearFilters: () -> Unit,
) {
    Column(modifier = modifier) {
        // The bar sits above whatever else is shown, so a refresh can show it on top of the
        // results already loaded.
        if (tickets.loadState.refresh is LoadState.Loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // When there are no items and the end of pagination has not been reached, for example
        // during a first load, neither the list nor the empty state is drawn.
        if (tickets.itemCount > 0) {
            TicketSearchResults(
                modifier = Modifier.fillMaxSize(),
                searchArguments = searchArguments,
                tickets = tickets,
                ticketClickedCallback = ticketClickedCallback,
            )
        } else if (tickets.loadState.append.endOfPaginationReached) {
            NoTicketsFound(
                modifier = Modifier.fillMaxSize(),
                searchArguments = searchArguments,
                onClearFilters = onClearFilters,
            )
        }
    }
}

@Composable
private fun NoTicketsFound(
    modifier: Modifier,
    searchArguments: TicketSearchArguments,
    onClearFilters: () -> Unit,
) {
    // Trimming makes a query of only spaces count as empty, so "  " falls through to the filter or
    // generic message.
    val trimmedQuery = searchArguments.text.trim()
    val hasActiveFilters = searchArguments.countActiveFilters() > 0
    Box(
        modifier = modifier.padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                painter = painterResource(Res.drawable.ticket_search),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The query message takes priority over the filter message, and the filter message
            // takes priority over the generic one.
            val message = when {
                trimmedQuery.isNotEmpty() ->
                    stringResource(Res.string.ticketSearchNoMatchingTicketsForQuery, trimmedQuery)

                hasActiveFilters ->
                    stringResource(Res.string.ticketSearchNoMatchingTicketsAdjustFilters)

                else ->
                    stringResource(Res.string.results_no_tickets_found)
            }
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // The clear button depends only on filters, so it also shows under the query message
            // when filters are set.
            if (hasActiveFilters) {
                TextButton(onClick = onClearFilters) {
                    Text(text = stringResource(Res.string.clearAllFilters))
                }
            }
        }
    }
}

@Composable
private fun TicketSearchResults(
    modifier: Modifier,
    searchArguments: TicketSearchArguments,
    tickets: LazyPagingItems<TicketSearchResult>,
    ticketClickedCallback: (Ticket) -> Unit,
) {
    val listState = rememberLazyListState()
    // The wrapped State always holds the latest arguments, so the effect keyed on listState can
    // read them without being restarted.
    val stableArguments = rememberUpdatedState(searchArguments)

    // React only to changes of the search arguments, not to their first value.
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the read value differs from the last one, and drop(1) skips
        // the first value; each later change to the arguments jumps the list to its first item.
        snapshotFlow { stableArguments.value }
            .drop(1)
            .collect {
                listState.scrollToItem(index = 0)
            }
    }

    // Returning Offset.Zero consumes nothing before the child scrolls, so every delta passes
    // through unchanged; remember keeps one instance across recompositions.
    val passthroughScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset = Offset.Zero
        }
    }

    LazyColumn(
        modifier = modifier.nestedScroll(passthroughScrollConnection),
        state = listState,
        contentPadding = PaddingValues(horizontal = screenPadding()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Keying by cacheKey ties each row, and its saved expansion state, to its result rather
        // than to its position in the list.
        items(
            count = tickets.itemCount,
            key = tickets.itemKey { it.cacheKey },
        ) { index ->
            val searchResult = tickets[index]
            // The result can be null while it is a placeholder, and then clicking the row does
            // nothing.
            val ticket = searchResult?.ticket
            TicketSearchRow(
                onClick = { ticket?.also(ticketClickedCallback) },
                ticket = ticket,
                searchFields = searchArguments,
            )
        }
        // The spinner is appended as the last list item only while the next page is loading.
        if (tickets.loadState.append is LoadState.Loading) {
            item { CircularProgressIndicator() }
        }
    }
}

@Composable
private fun TicketSearchRow(
    ticket: Ticket?,
    onClick: () -> Unit,
    searchFields: TicketSearchArguments,
) {
    // Expansion survives recreation and resets when the row shows another ticket.
    var expanded by rememberSaveable(ticket?.key) { mutableStateOf(false) }

    // The switch in TicketRow's trailing slot is enabled only when a ticket is present and has at
    // least one item.
    TicketRow(ticket, onClick) {
        Switch(
            checked = expanded,
            onCheckedChange = { expanded = it },
            enabled = ticket?.items?.isNotEmpty() == true,
        )
    }
    // The item list animates in and out under the row, and each item is checked against the
    // current search arguments for highlighting.
    AnimatedVisibility(expanded) {
        Column(modifier = Modifier.padding(start = 24.dp, top = 8.dp, bottom = 8.dp)) {
            ticket?.items?.forEach { item ->
                ItemRow(
                    modifier = Modifier.fillMaxWidth(),
                    item = item,
                    highlighted = searchFields.matchesFilters(item),
                )
            }
        }
    }
    // The divider follows the expanded items, so it separates whole tickets rather than single
    // rows.
    HorizontalDivider()
}

@Composable
private fun ItemRow(
    modifier: Modifier,
    item: Item,
    highlighted: Boolean,
) {
    // run returns either the bordered modifier or the unchanged modifier, so the 2.dp primary
    // border is added only for highlighted items.
    ListItem(
        modifier = modifier.run {
            if (highlighted) {
                border(
                    width = 2.dp,
                    color = MaterialTheme.colorScheme.primary,
                    shape = MaterialTheme.shapes.medium,
                )
            } else {
                this
            }
        },
        headlineContent = {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // A missing name shows the emptyLot text instead.
                Text(text = item.name ?: stringResource(Res.string.emptyLot), maxLines = 1)
                // The amount is aligned to the end of the same Box as the name, and each text is
                // limited to one line.
                Text(
                    text = item.amount.toDisplayString(item.currency),
                    modifier = Modifier.align(Alignment.CenterEnd),
                    maxLines = 1,
                )
            }
        },
        supportingContent = {
            Text(
                text = stringResource(Res.string.ticketSearchWeightLine, item.weight.toDisplayString()),
                modifier = Modifier.padding(start = 8.dp),
                maxLines = 1,
            )
        },
    )
}

// An item is highlighted only while at least one filter is set and the item satisfies all of them.
private fun TicketSearchArguments.matchesFilters(item: Item): Boolean {
    // Only these eight bounds and ids count as filters here, and the search text is not among
    // them.
    val hasActiveFilters = categoryId != null || commodityId != null ||
        minGross != null || maxGross != null ||
        minNet != null || maxNet != null ||
        minAmount != null || maxAmount != null
    if (!hasActiveFilters) return false
    if (categoryId != null && item.categoryId != categoryId) return false
    if (commodityId != null && item.commodityId != commodityId) return false
    // A missing gross weight is compared as zero, so with minGross of 5 such an item fails,
    // because 0 < 5, while any non-negative maxGross accepts it.
    val gross = item.grossWeight ?: Weight.ZERO
    if (minGross != null && gross < minGross!!) return false
    if (maxGross != null && gross > maxGross!!) return false
    // Both net-weight bounds are checked against item.weight, the same value shown in the row's
    // weight line.
    if (minNet != null && item.weight < minNet!!) return false
    if (maxNet != null && item.weight > maxNet!!) return false
    // Each bound is inclusive: an amount equal to minAmount or to maxAmount passes, and only
    // values strictly outside the range fail.
    if (minAmount != null && item.amount < minAmount!!) return false
    if (maxAmount != null && item.amount > maxAmount!!) return false
    return true
}
