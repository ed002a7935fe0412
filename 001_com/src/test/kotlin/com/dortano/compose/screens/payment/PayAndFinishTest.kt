/*
 * Drives the payment, signature and till station view models over a local database, two of the
 * tests through their Compose screens. withTicket prepares a weighed ticket with an optional cash
 * drawer setting, a manager as the user and the fixture location selected. It hands each test a
 * list of view models and cancels every one of them afterwards. Cash payments, till choice and the
 * till's balance go through PaymentViewModel. Receipts and drawer kicks go through
 * SignatureViewModel and a PrintQueue, and they are read back as jobs from a RawSink that the
 * printer setting points at.
 */
package com.dortano.compose.screens.payment

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.RouteDisplay
import com.dortano.compose.navigation.Navigator
import com.dortano.compose.navigation.Route
import com.dortano.compose.print.PrintQueue
import com.dortano.compose.screens.signature.SignatureViewModel
import com.dortano.compose.screens.tillstations.TillStationsScreen
import com.dortano.compose.screens.tillstations.TillStationsViewModel
import com.dortano.compose.util.LocalAccount
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.common.AppConfig
import com.dortano.core.common.AppTarget
import com.dortano.core.common.value.Money
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.LocationRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.PictureRepository
import com.dortano.core.data.TicketFixture
import com.dortano.core.domain.usecase.ChangeItemPriceUseCase
import com.dortano.core.domain.usecase.SyncManager
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import com.dortano.core.model.LocationId
import com.dortano.core.model.SaveResult
import com.dortano.core.print.DocumentPrinter
import com.dortano.core.print.PrintService
import com.dortano.core.print.PrintSettings
import com.dortano.core.print.ReceiptPrinter
import com.dortano.core.print.model.PrintJob
import com.dortano.core.print.model.PrinterDriver
import io.github.jan.supabase.createSupabaseClient
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path
import stubs.devices.RawSink

/** Paying a ticket, the till it needs, signing and the receipt, and this device's till station. */
class PayAndFinishTest {
    /**
     * One client is shared by every view model and repository here that needs one.
     */
    private val client = createSupabaseClient("http://127.0.0.1:9", "anon") {}

    /** A manager's ticket of 10 lb copper at 3.50 (35.00); the view models made in [block] are cleared after it. */
    private fun withTicket(cashDrawer: Boolean = false, block: suspend TicketFixture.(TicketId, MutableList<ViewModel>) -> Unit) =
        runBlocking<Unit> {
            LocalDatabaseFixture().use { base ->
                val fixture = TicketFixture(base, cashDrawer = cashDrawer).setUp()
                // The user is replaced with one in the manager role before anything else is built
                // from the fixture.
                fixture.user = base.user("Morgan", "manager")
                // Selecting the fixture's location is part of the shared setup; the till station
                // test later changes it.
                fixture.preferences.setSelectedLocation(LocationId(fixture.locationId))
                val ticketId = fixture.ticket()
                // A weight of 10 at 3.5 makes the 35.00, Money(3500), that the payments below must
                // come to.
                fixture.weighed(ticketId, fixture.commodity("Copper", "3.5"), gross = 10)
                val viewModels = mutableListOf<ViewModel>()
                try {
                    withTimeout(10_000) { fixture.block(ticketId, viewModels) }
                } finally {
                    // The view models are cancelled in finally, inside use, so even a failed or
                    // timed-out test stops them before the database fixture closes.
                    viewModels.forEach { it.viewModelScope.coroutineContext.job.cancelAndJoin() }
                }
            }
        }

    /**
     * Builds a fresh PaymentViewModel for the ticket. The caller adds it to the list so that
     * withTicket cancels it.
     */
    private fun TicketFixture.payment(ticketId: TicketId) = PaymentViewModel(
        tickets, AccountRepository(database, client), tills, tills, tills, tills, AccessChecker(database, client), preferences,
        payments, SyncManager(client), pictures(), ChangeItemPriceUseCase(database), account.id, user, ticketId, false,
    )

    private fun TicketFixture.pictures() = Path(base.folder.path).let { PictureRepository(database, AppConfig(AppTarget.LOCAL, it, it, null, it)) }

    @Test
    fun `cash pays the ticket and records the payment`() = withTicket { ticketId, viewModels ->
        val viewModel = payment(ticketId).also(viewModels::add)
        // The ticket and its single item must be in state before pay is called.
        viewModel.state.first { it.ticket?.items?.size == 1 }

        assertIs<PaymentStatus.Paid>(viewModel.pay(PaymentMethod.Cash, null, null))

        assertEquals(TicketStatus.PAID, tickets.getTicket(ticketId)?.status)
        // There must be exactly one payment, in cash, for the full 35.00.
        assertEquals(listOf(PaymentMethod.Cash to Money(3500)), payments.paymentsFor(ticketId.value).map { it.method to it.amount })
        // busy is back to false once pay has returned.
        assertFalse(viewModel.state.value.busy)
    }

    @Test
    fun `with cash drawers, cash waits for a till and then comes out of the till this device is bound to`() =
        withTicket(cashDrawer = true) { ticketId, viewModels ->
            val viewModel = payment(ticketId).also(viewModels::add)
            // All three conditions must hold before paying: the item has loaded, the cash drawer
            // setting is on, and the manager may manage tills.
            viewModel.state.first { it.ticket?.items?.size == 1 && it.cashDrawerEnabled && it.canManageTills }

            // With no till bound or open, cash is not paid. The status asks for a till, the picker
            // opens and the ticket stays OPEN.
            assertEquals(PaymentStatus.TillSelectionRequired, viewModel.pay(PaymentMethod.Cash, null, null))
            assertTrue(viewModel.state.value.showTillPicker)
            assertEquals(TicketStatus.OPEN, tickets.getTicket(ticketId)?.status)

            val station = Uuid.random()
            tills.saveStation(user, account.id, station, "Front", OwnershipMode.SHARED, true, Money.ZERO)
            // Opening entries of five notes at 20.00 give the till 100.00, which is the
            // Money(10000) read back below.
            val session = tills.processEntries(account.id, TillStationId(station), user, mapOf("20.00" to 5))
            assertIs<SaveResult.Success<TillSessionId>>(session)
            // The view model must see the new station with its open session before the device is
            // bound to it.
            viewModel.state.first { it.availableTills.singleOrNull()?.hasOpenSession == true }

            assertTrue(viewModel.bindTillDevice(station))
            assertEquals(TillCashState(Money(10000), Money.ZERO), viewModel.state.first { it.tillState != null }.tillState)
            assertIs<PaymentStatus.Paid>(viewModel.pay(PaymentMethod.Cash, null, null))

            assertEquals(TicketStatus.PAID, tickets.getTicket(ticketId)?.status)
            // The 100.00 in the till less the 35.00 paid out leaves an expected balance of 65.00.
            viewModel.state.first { it.tillState?.expectedBalance == Money(6500) }
        }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the pay button asks for a till, pays from the one chosen and only then moves on to signing`() =
        withTicket(cashDrawer = true) { ticketId, viewModels ->
            val station = Uuid.random()
            tills.saveStation(user, account.id, station, "Front", OwnershipMode.SHARED, true, Money.ZERO)
            // The till is opened before the view model is built, so it is already offered when the
            // screen appears.
            tills.processEntries(account.id, TillStationId(station), user, mapOf("20.00" to 5))
            val viewModel = payment(ticketId).also(viewModels::add)
            viewModel.state.first { it.ticket?.items?.size == 1 && it.cashDrawerEnabled && it.availableTills.isNotEmpty() }
            var signing = false
            runComposeUiTest {
                setContent {
                    CompositionLocalProvider(LocalAccount provides account) {
                        PaymentScreen(viewModel, showSignature = { signing = true }, onDone = {}, navigateToTillStations = {}, navigateBack = {})
                    }
                }
                // With cash drawers on and no till bound to this device, pressing the button shows
                // the till choice first, and signing must not have started yet.
                onNodeWithText("Sign and pay").performClick()
                onNodeWithText("Just this time").assertExists()
                assertFalse(signing)
                // Choosing the listed till just this once pays from it and only then calls
                // showSignature. waitUntil allows five seconds for that.
                onNodeWithText("Just this time").performClick()
                waitUntil(timeoutMillis = 5_000) { signing }
            }
            // The ticket is checked after the Compose test ends, to show that the payment was
            // stored.
            assertEquals(TicketStatus.PAID, tickets.getTicket(ticketId)?.status)
        }

    @Test
    fun `the customer's signature is kept with the paid ticket and its receipt goes to the printer`() = withTicket { ticketId, viewModels ->
        val sink = RawSink(0, createTempDirectory("printer").toFile())
        preferences.setString("printer", PrintJob("127.0.0.1:${sink.port}", "127.0.0.1", PrinterDriver.StarMicronics).id)
        val scope = base.scope()
        val queue = PrintQueue(PrintService(), DocumentPrinter(preferences), SnackbarMessageQueue(), Dispatchers.IO, scope)
        // The lease from selectPrinter is held for the whole test and closed in finally, together
        // with the queue's scope and the sink.
        val lease = queue.selectPrinter(PrintSettings())
        try {
            // The ticket is paid by check before the signature view model is built, so the
            // signature is added to a ticket that is already paid.
            payments.pay(account.id, user, tickets.getTicket(ticketId)!!, PaymentMethod.Check, "1001", null)
            val viewModel = SignatureViewModel(
                tickets, preferences, payments, tills, ReceiptPrinter(tickets, AccountRepository(database, client), account.id),
                pictures(), SnackbarMessageQueue(), queue, account.id, user, ticketId.value,
            ).also(viewModels::add)
            // Three arbitrary bytes are enough for the signature file, because only the stored
            // local file is checked.
            val signature = File(base.folder, "signed.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

            viewModel.setSignaturePath(Path(signature.path))
            // The view model reports finished before the receipt has reached the sink. The loop
            // below therefore polls every 50 ms, bounded by withTicket's ten-second limit.
            viewModel.submitSignature(true)
            viewModel.uiState.first { it.finished }
            while (sink.jobs().isEmpty()) delay(50)

            assertNotNull(tickets.getTicket(ticketId)?.signature?.localFile)
            // Decoding as ISO-8859-1 maps every byte to one character. The receipt must name the
            // commodity and the 35.00 total.
            val receipt = String(sink.jobs().single().readBytes(), Charsets.ISO_8859_1)
            assertContains(receipt, "Copper")
            assertContains(receipt, "35.00")
        } finally {
            lease.close()
            scope.cancel()
            sink.close()
        }
    }

    @Test
    fun `the drawer is kicked after a cash payment through a till that opens it, and not after a check`() =
        withTicket(cashDrawer = true) { cashTicket, viewModels ->
            val station = Uuid.random()
            tills.saveStation(user, account.id, station, "Front", OwnershipMode.SHARED, true, Money.ZERO)
            // Binding the station to this device means the payments below use it without any till
            // choice.
            tills.bindTill(account.id, preferences.currentDeviceId(), station)
            tills.processEntries(account.id, TillStationId(station), user, mapOf("20.00" to 5))
            // A second ticket, 1 of Tin at 1, is paid by check alongside the cash ticket.
            val checkTicket = ticket().also { weighed(it, commodity("Tin", "1"), gross = 1) }
            payments.pay(account.id, user, tickets.getTicket(checkTicket)!!, PaymentMethod.Check, "1001", null)
            payments.pay(account.id, user, tickets.getTicket(cashTicket)!!, PaymentMethod.Cash, null, null)
            val sink = RawSink(0, createTempDirectory("printer").toFile())
            preferences.setString("printer", PrintJob("127.0.0.1:${sink.port}", "127.0.0.1", PrinterDriver.StarMicronics).id)
            val scope = base.scope()
            val queue = PrintQueue(PrintService(), DocumentPrinter(preferences), SnackbarMessageQueue(), Dispatchers.IO, scope)
            val lease = queue.selectPrinter(PrintSettings())
            try {
                // The check ticket goes first, so any kick it caused would reach the sink before
                // the cash one.
                for (ticketId in listOf(checkTicket, cashTicket)) {
                    val viewModel = SignatureViewModel(
                        tickets, preferences, payments, tills, ReceiptPrinter(tickets, AccountRepository(database, client), account.id),
                        pictures(), SnackbarMessageQueue(), queue, account.id, user, ticketId.value,
                    ).also(viewModels::add)
                    viewModel.openDrawer()
                    // Each ticket's drawer request is awaited until busy clears before the next
                    // one starts.
                    viewModel.uiState.first { !it.busy }
                }
                while (sink.jobs().isEmpty()) delay(50)
                // After the first job arrives, half a second more lets any second job show up, so
                // single() below can catch an extra kick.
                delay(500)
                // Only the cash payment's kick: ESC p.
                assertContains(String(sink.jobs().single().readBytes(), Charsets.ISO_8859_1), "\u001Bp")
            } finally {
                lease.close()
                scope.cancel()
                sink.close()
            }
        }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a till station is added at the location chosen in the header`() = withTicket { _, viewModels ->
        val north = LocationId(Uuid.parse(base.location("North yard")))
        preferences.setSelectedLocation(north)
        val location = LocationRepository(database).getLocation(north.value)
        val viewModel = TillStationsViewModel(tills, tills, preferences, AccessChecker(database, client), account.id, user)
            .also(viewModels::add)
        // The test goes on only once the user is known to be allowed to manage tills.
        viewModel.canManage.first { it }
        val navigator = Navigator().apply { navigate(Route.TillStations) }
        runComposeUiTest {
            setContent {
                // RouteDisplay shows North yard as the header's location, and the new station must
                // take that location.
                RouteDisplay(navigator, account, location) { entry<Route.TillStations> { TillStationsScreen(viewModel, navigateBack = {}) } }
            }
            onNodeWithText("Add station").performClick()
            // The first text field of the add form receives the station name.
            onAllNodes(hasSetTextAction())[0].performTextInput("Back counter")
            onNodeWithText("Save").performClick()
        }
        // There must be exactly one station, named Back counter and placed at north.
        assertEquals(listOf("Back counter" to north), tills.observeStations(account.id).first { it.isNotEmpty() }.map { it.name to it.locationId })
    }

    @Test
    fun `a station saved as this device's default becomes its till, and unticking default unbinds it`() = withTicket { _, viewModels ->
        val front = Uuid.random()
        tills.saveStation(user, account.id, front, "Front", OwnershipMode.SHARED, true, Money.ZERO)
        // Front starts out as this device's till.
        tills.bindTill(account.id, preferences.currentDeviceId(), front)
        val viewModel = TillStationsViewModel(tills, tills, preferences, AccessChecker(database, client), account.id, user)
            .also(viewModels::add)
        // Keeps selectedStationId collected in the view model's own scope, which withTicket
        // cancels at the end.
        viewModel.viewModelScope.launch { viewModel.selectedStationId.collect {} }
        viewModel.selectedStationId.first { it?.value == front }
        viewModel.canManage.first { it }

        val back = Uuid.random()
        // Saving Back with isSelected true must move this device's till from Front to Back.
        viewModel.saveStation(back, "Back", OwnershipMode.SINGLE_USER, false, Money(2000), isSelected = true)
        viewModel.selectedStationId.first { it?.value == back }
        // Both stations remain; the names are sorted so the check ignores list order.
        assertEquals(listOf("Back", "Front"), viewModel.stations.first { it.size == 2 }.map { it.name }.sorted())

        // Updating the same station with isSelected false unbinds it. This leaves no selected
        // station rather than falling back to Front.
        viewModel.updateStation(back, "Back", OwnershipMode.SINGLE_USER, false, Money(2000), isSelected = false, isActive = true)
        viewModel.selectedStationId.first { it == null }
    }
}
