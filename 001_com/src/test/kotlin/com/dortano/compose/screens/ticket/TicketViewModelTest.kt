/*
 * Tests the ticket view model against a local database fixture. Each test gets a new ticket and
 * its view model from withTicket, calls the view model's actions, and then waits on its ticket and
 * state flows, or on the repository, for the result. The print queue ignores everything, so
 * printing has no effect. The last test drives the same view model through the Compose ticket
 * screen, checking that its dialogs reach the same outcomes as the direct calls.
 */
package com.dortano.compose.screens.ticket

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dortano.compose.print.PrintQueueApi
import com.dortano.compose.util.LocalAccount
import com.dortano.core.common.AppConfig
import com.dortano.core.common.AppTarget
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.PictureRepository
import com.dortano.core.data.QuickWordRepository
import com.dortano.core.data.TicketFixture
import com.dortano.core.leads.lookup.LeadsLookup
import com.dortano.core.leads.lookup.LeadsLookupResult
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.navigation.ticket.TicketEvent
import com.dortano.core.print.PrintDocument
import com.dortano.core.print.PrintSettings
import com.dortano.core.print.ReceiptPrinter
import io.github.jan.supabase.createSupabaseClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path

class TicketViewModelTest {
    private val client = createSupabaseClient("http://127.0.0.1:9", "anon") {}

    /**
     * Accepts any printer choice and drops every document, so the view model's print calls finish
     * without output.
     */
    private val printQueue = object : PrintQueueApi {
        override fun selectPrinter(settings: PrintSettings) = AutoCloseable {}

        override suspend fun enqueue(document: PrintDocument) {}
    }

    /** A view model of a new ticket, cleared after [block]. */
    private fun withTicket(block: suspend TicketFixture.(TicketViewModel, TicketId) -> Unit) = runBlocking<Unit> {
        // The database fixture is closed by use after the test body, including when an assertion
        // or the timeout throws.
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val folder = Path(base.folder.path)
            // The ticket is created before the view model, so the view model loads a ticket that
            // already exists.
            val ticketId = fixture.ticket()
            val viewModel = base.cleared(with(fixture) {
                TicketViewModel(
                    tickets, QuickWordRepository(database), AccessChecker(database, client),
                    PictureRepository(database, AppConfig(AppTarget.LOCAL, folder, folder, null, folder)),
                    LeadsLookup(client), ReceiptPrinter(tickets, AccountRepository(database, client), account.id),
                    printQueue, account.id, user, ticketId,
                )
            })
            // Many steps wait with first { } on flows, which would hang if the expected state
            // never came; the 10-second timeout turns that into a failure.
            withTimeout(10_000) { fixture.block(viewModel, ticketId) }
        }
    }

    @Test
    fun `the customer and business client set on the ticket and the customer's do-not-buy check`() = withTicket { viewModel, _ ->
        val driver = customer("Lee", "Robin")
        val vendor = customer("Yard Supply", "Co")

        viewModel.setCustomer(driver)
        viewModel.setBusinessClient(vendor)
        // Waits for one emission holding both parties, because the two updates may arrive in
        // separate emissions.
        val ticket = viewModel.ticket.first { it?.driver != null && it.vendor != null }!!
        assertEquals(driver, ticket.driver?.id)
        assertEquals(vendor, ticket.vendor?.id)
        // The customer has no licence number, so the check can't be asked.
        viewModel.state.first { it.customerCheckStatus == LeadsLookupResult.LookupError }

        // Removing the customer must clear both the ticket's driver and the check status back to
        // null.
        viewModel.removeCustomer()
        viewModel.ticket.first { it?.driver == null }
        viewModel.state.first { it.customerCheckStatus == null }
    }

    @Test
    fun `a ticket is voided only with a description saying why`() = withTicket { viewModel, ticketId ->
        viewModel.ticket.first { it != null }
        // With no description, the void is refused: the repository still shows the ticket OPEN.
        viewModel.voidTicket()
        assertEquals(1, viewModel.state.value.organizationSettings.size)
        assertEquals(TicketStatus.OPEN, tickets.getTicket(ticketId)?.status)

        viewModel.updateDescription("Customer left")
        // Waits until the description has been saved, so the second void sees it and not the
        // earlier empty one.
        viewModel.ticket.first { it?.description == "Customer left" }
        viewModel.voidTicket()
        // A successful void emits Dismiss, and the repository shows VOIDED.
        assertEquals(TicketEvent.Dismiss, viewModel.state.first { it.event != null }.event)
        assertEquals(TicketStatus.VOIDED, tickets.getTicket(ticketId)?.status)
    }

    @Test
    fun `payment waits for a confirmation while an item has no price`() = withTicket { viewModel, ticketId ->
        val copper = commodity("Copper", "3.5")
        weighed(ticketId, copper, gross = 100)
        // Waits until the single weighed item has a price, so the first payment needs no
        // confirmation.
        viewModel.ticket.first { it?.items?.singleOrNull()?.price != null }
        // state.value is read right after the call, so this relies on createPayment updating state
        // before it returns.
        viewModel.createPayment()
        assertEquals(TicketEvent.Payment(ticketId), viewModel.state.value.event)
        // Clears the Payment event, so the later null check sees only what the next call does.
        viewModel.clearEvent()

        // Adds a second item with null, giving the ticket an item without a price.
        tickets.addItem(user, ticketId, null)
        viewModel.ticket.first { it?.items?.size == 2 }
        viewModel.createPayment()
        assertTrue(viewModel.state.value.showZeroPriceWarning)
        assertNull(viewModel.state.value.event)
        // Dismissing hides the warning without starting payment.
        viewModel.dismissZeroPriceWarning()
        assertFalse(viewModel.state.value.showZeroPriceWarning)
        viewModel.createPayment()
        // Confirming after a new warning hides it and emits the Payment event.
        viewModel.confirmZeroPrice()
        assertFalse(viewModel.state.value.showZeroPriceWarning)
        assertEquals(TicketEvent.Payment(ticketId), viewModel.state.value.event)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the screen's description dialog saves the text and its zero-price dialog goes on to payment`() = withTicket { viewModel, ticketId ->
        tickets.addItem(user, ticketId, null)
        // The only item has no price, so payment on this ticket will ask for confirmation.
        viewModel.ticket.first { it?.items?.size == 1 }
        var paid: TicketId? = null
        runComposeUiTest {
            setContent {
                CompositionLocalProvider(LocalAccount provides account) {
                    // The screen reads the account from LocalAccount; the eleven empty callbacks
                    // are unused here, and the trailing one records the id it is given.
                    TicketScreen(viewModel, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) { paid = it }
                }
            }
            onNodeWithContentDescription("Edit description").performClick()
            onNode(hasSetTextAction()).performTextInput("Copper run")
            onNodeWithText("OK").performClick()
            // Saving is asynchronous, so this polls the view model until the typed text is stored.
            waitUntil(timeoutMillis = 10_000) { viewModel.ticket.value?.description == "Copper run" }

            // Payment is started on the view model; the screen must then show the confirmation
            // dialog, and its OK must reach the trailing callback with this ticket's id.
            viewModel.createPayment()
            onNodeWithText("Confirm paying ticket").assertExists()
            onNodeWithText("OK").performClick()
            waitUntil(timeoutMillis = 10_000) { paid == ticketId }
        }
    }
}
