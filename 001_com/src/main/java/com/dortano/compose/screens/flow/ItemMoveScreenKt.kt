/*
 * Shows the open tickets a chosen item can be moved to. ItemMoveScreen gathers the view model's
 * ticket flow into Compose state and hands it to ItemMoveContent, which only draws the list and
 * reports clicks as ticket ids. A click asks the view model to move the item, and navigation to
 * the chosen ticket runs only after that move returns.
 */
package com.dortano.compose.screens.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dortano.compose.components.TicketList
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.item_move_title
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketId
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import org.jetbrains.compose.resources.stringResource

@Composable
fun ItemMoveScreen(
    viewModel: ItemMoveViewModel,
    navigateToTicket: (TicketId) -> Unit,
    navigateBack: () -> Unit
) {
    ScreenScaffold(
        title = stringResource(Res.string.item_move_title),
        navigateBack = navigateBack,
    ) {

        // The flow starts from an empty persistent list, so the list draws empty until the view
        // model's first emission arrives.
        val tickets by viewModel.openTickets.collectAsState(persistentListOf())

        // The ticket id's raw value goes to moveItem, while the typed TicketId is kept for the
        // navigation callback.
        ItemMoveContent(
            openTickets = tickets,
            ticketClickedCallback = { ticketId ->
                viewModel.moveItem(ticketId.value) { navigateToTicket(ticketId) }
            }
        )
    }
}

@Composable
fun ItemMoveContent(
    openTickets: ImmutableList<Ticket>,
    ticketClickedCallback: (TicketId) -> Unit
) {
    // Tickets are turned into ids here, so the content's callers never handle whole Ticket
    // objects.
    TicketList(
        tickets = openTickets,
        onTicketClicked = { ticket -> ticketClickedCallback(ticket.id) }
    )
}
