/*
 * Tests the settings and administration view models against a real local database, with the
 * repositories and access checker they use. Most tests pass a client that is never signed in; the
 * user-registration test instead starts the local backend on a free port and signs in as its
 * seeded owner through ownerClient. Each test waits with timeouts on the view models' state flows
 * before acting, because loading and permission checks finish asynchronously. Results are checked
 * by reading the repositories or preferences back, by the messages posted to a
 * SnackbarMessageQueue, and in two tests through the Compose screens themselves.
 */
package com.dortano.compose.screens.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.account_saved
import com.dortano.compose.generated.resources.location_name_required
import com.dortano.compose.screens.accountsettings.AccountEditViewModel
import com.dortano.compose.screens.location.LocationEditViewModel
import com.dortano.compose.screens.location.LocationFormState
import com.dortano.compose.screens.locationlist.LocationListScreen
import com.dortano.compose.screens.locationlist.LocationListViewModel
import com.dortano.compose.screens.shipment.OutboundTestGraph
import com.dortano.compose.screens.printersettings.PrinterSettingsScreen
import com.dortano.compose.screens.users.UserSettingsViewModel
import com.dortano.compose.screens.usersettings.RegistrationViewModel
import com.dortano.compose.screens.usersettings.UserState
import com.dortano.compose.session.SessionModule
import com.dortano.compose.util.SnackbarMessageData
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.common.AppConfig
import com.dortano.core.common.AppTarget
import com.dortano.core.common.value.Money
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.LocationRepository
import com.dortano.core.data.PictureRepository
import com.dortano.core.data.ProfileRepository
import com.dortano.core.data.TicketFixture
import com.dortano.core.model.DailyCashSummary
import com.dortano.core.model.DocumentType
import com.dortano.core.model.LocationId
import com.dortano.core.model.Permission
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.UserRole
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import com.dortano.core.model.SaveResult
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.print.DocumentPrinter
import com.dortano.core.print.PrintElement
import com.dortano.core.print.PrinterType
import com.dortano.core.print.DailyCashReport
import com.dortano.core.print.model.PrintJob
import com.dortano.core.print.model.PrinterDriver
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import dev.zacsweers.metro.createGraphFactory
import io.github.jan.supabase.functions.Functions
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import kotlinx.io.files.Path

/** The settings and administration jobs through their view models and the repositories behind them. */
@OptIn(ExperimentalTestApi::class)
class SettingsAndAdminTest {
    /**
     * Passed to repositories and access checkers in the tests that do not start the local backend;
     * no sign-in is ever made with it.
     */
    private val offline = createSupabaseClient("http://127.0.0.1:9", "anon") {}

    @Test
    fun `the account settings are saved by a user allowed to, and refused to one who is not`() = runBlocking<Unit> {
        // The fixture is closed by use when the block ends, after every view model made inside has
        // run its saves.
        LocalDatabaseFixture().use { base ->
            TicketFixture(base).setUp()
            val accounts = AccountRepository(base.database, offline)
            val checker = AccessChecker(base.database, offline)
            val messages = SnackbarMessageQueue()
            // Both view models post to one queue, so the single-message check below covers the
            // cashier's save as well as the admin's.
            val cashier = base.cleared(AccountEditViewModel(accounts, checker, messages, base.accountId, base.user("Casey", "cashier")))
            val admin = base.cleared(AccountEditViewModel(accounts, checker, messages, base.accountId, base.user("Alex", "admin")))
            // The form is taken from the admin's loaded state; waiting for canEdit makes the
            // admin's save run only once its edit rights are known.
            val form = withTimeout(10_000) { admin.state.first { it != null } }!!
            withTimeout(10_000) { admin.canEdit.first { it } }

            // This save is expected to change nothing: the name read back below is the admin's and
            // the queue ends with only the saved message.
            cashier.save(form.copy(name = "Refused"))
            // Rounding and store id are entered as text; the assertions show 0.05 is stored as
            // Money(5), so Money counts hundredths, and the store id as the integer 12.
            admin.save(form.copy(name = "Scrap & Co", phoneNumber = "555-0100", roundingIncrement = "0.05", leadsStoreId = "12"))

            // Saving is asynchronous, so the test waits for the first queued message before
            // reading the account back.
            withTimeout(10_000) { messages.messages.first { it.isNotEmpty() } }
            assertEquals(SnackbarMessageData.Resource(Res.string.account_saved), messages.messages.value.single().data)
            val saved = accounts.getAccount(base.accountId).first()!!
            assertEquals(listOf("Scrap & Co", "555-0100"), listOf(saved.name, saved.phoneNumber))
            assertEquals(Money(5), saved.roundingIncrement)
            assertEquals(12, saved.leadsStoreId)
        }
    }

    @Test
    fun `a location is edited, a blank name is refused, and the list shows the new name`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val locationId = Uuid.parse(base.location("Main yard"))
            val locations = LocationRepository(base.database)
            val viewModel = base.cleared(LocationEditViewModel(
                locations, ProfileRepository(base.database), AccessChecker(base.database, offline), SnackbarMessageQueue(),
                base.accountId, base.user("Alex", "admin"), locationId,
            ))
            // Saving is tried only after the location has loaded and the admin's edit rights are
            // known.
            withTimeout(10_000) { viewModel.state.first { it.loaded && it.canEdit } }
            // The name is blank and several address parts are empty strings, so the save path's
            // validation and its handling of empty fields are both exercised.
            val form = LocationFormState("", "1 Mill Road", "", "Leeds", "", "LS1", "UK", "", "", null)

            // A blank name leaves the location unsaved and sets location_name_required as the
            // state's nameError.
            viewModel.saveLocation(form)
            assertEquals(Res.string.location_name_required, withTimeout(10_000) { viewModel.state.first { it.nameError != null } }.nameError)

            viewModel.saveLocation(form.copy(name = "North yard"))
            // navigateBack is set only once the save has gone through, so the location can be read
            // back right after.
            withTimeout(10_000) { viewModel.state.first { it.navigateBack } }
            val saved = locations.getLocation(locationId)
            // The empty second address line is read back as null, not as an empty string.
            assertEquals(listOf("North yard", "1 Mill Road", null), listOf(saved.name, saved.address.address1, saved.address.address2))
            // address3 joins the town and postal code with a comma and space, skipping the empty
            // field given between them.
            assertEquals("Leeds, LS1", saved.address.address3())
            // The list view model returns just the renamed location, so the edit changed the
            // existing row instead of adding one.
            assertEquals(listOf("North yard"), base.cleared(LocationListViewModel(locations, base.accountId)).getLocations().first().map { it.name })
        }
    }

    @Test
    fun `the location list opens from the session graph and opens the location tapped`() = LocalDatabaseFixture().use { base ->
        val fixture = runBlocking { TicketFixture(base).setUp() }
        // The session graph is built through the same OutboundTestGraph factory as the outbound
        // tests, with the offline client and the fixture's preferences, for the fixture's account
        // and user.
        val session = createGraphFactory<OutboundTestGraph.Factory>().create(base.database, offline, fixture.preferences)
            .createSessionGraph(base.accountId, fixture.user)
        // The view model comes from the session graph's source with empty creation extras, the way
        // a screen obtains it.
        val viewModel = base.cleared(session.source.create(LocationListViewModel::class, CreationExtras.Empty))
        var opened: LocationId? = null
        // The screen's effects run on a StandardTestDispatcher given as the effect context.
        runComposeUiTest(effectContext = StandardTestDispatcher()) {
            setContent { LocationListScreen(viewModel, navigateToLocation = { opened = it }, navigateBack = {}, navigateToCreate = {}) }
            // The list loads asynchronously, so the test waits for the fixture's location row
            // before tapping it.
            waitUntilExactlyOneExists(hasText("Main yard"), timeoutMillis = 5_000)
            onNodeWithText("Main yard").performClick()
        }
        // The tap must report the LocationId that wraps the fixture's own location id.
        assertEquals(LocationId(fixture.locationId), opened)
    }

    @Test
    fun `a user created with the cashier role may pay but not manage users`() = runBlocking<Unit> {
        // Starts the local backend and signs in as its owner, so creating a user goes through a
        // real authenticated client.
        val client = ownerClient()
        LocalDatabaseFixture().use { base ->
            val folder = Path(base.folder.path)
            // Every folder the app config names is the fixture's folder.
            val config = AppConfig(AppTarget.LOCAL, folder, folder, null, folder)
            val checker = AccessChecker(base.database, client)
            val admin = base.user("Alex", "admin")
            val messages = SnackbarMessageQueue()
            val registration = base.cleared(RegistrationViewModel(
                checker, PictureRepository(base.database, config), messages, SessionModule.createStore(config),
                base.accountId, admin, null,
            ))
            // The submit below is made only once loading is done and the admin may edit roles.
            withTimeout(10_000) { registration.state.first { !it.loading && it.canEditRoles } }

            // Submits a new user whose only role is cashier.
            registration.submit(UserState("casey@example.com", "casey-pass-1", "Casey", "", setOf(UserRole.CASHIER)))

            // The user list is read through UserSettingsViewModel, built by its factory from the
            // same checker and the admin's user value.
            val users = base.cleared(UserSettingsViewModel.Factory.create(checker, admin.value)).users
            // A user can be listed before its roles are attached, so the wait requires the new
            // email with a non-empty role set before taking that single entry.
            val casey = withTimeout(10_000) { users.first { list -> list.any { it.email == "casey@example.com" && it.roles.isNotEmpty() } } }
                .single { it.email == "casey@example.com" }
            assertEquals(setOf(UserRole.CASHIER), casey.roles)
            // The cashier role grants payments but not user editing, both checked through
            // hasPermission.
            assertTrue(casey.hasPermission(Permission.CREATE_PAYMENT))
            assertFalse(casey.hasPermission(Permission.EDIT_USERS))
            // The checker's own lookup of the same user must report canManageUsers as false, not a
            // missing user.
            assertEquals(false, checker.getUser(casey.userId)?.canManageUsers)
        }
    }

    @Test
    fun `the printers chosen in the printer settings are the ones documents go to`() = runComposeUiTest {
        val base = LocalDatabaseFixture()
        // Printer choices are stored in this preferences file, which a DocumentPrinter reads back
        // below.
        val preferences = PreferenceManager(File(base.folder, "settings.preferences_pb"), base.database)
        // The only printer the screen is offered, shown as its name followed by its address in
        // parentheses.
        val office = PrintJob("Office", "ipp://office", PrinterDriver.System)
        setContent { PrinterSettingsScreen(preferences, flowOf(listOf(office)), navigateBack = {}) }

        // The weight ticket printer is chosen from the list, then the label printer is set by
        // typing an address under Manual entry.
        onNodeWithText("Weight ticket printer").performClick()
        onNodeWithText("Office (ipp://office)").performClick()
        onNodeWithText("Label printer").performClick()
        onNodeWithText("Manual entry").performClick()
        // The address is typed with surrounding spaces; the expected label printer below has none,
        // so the input is trimmed before it is stored.
        onNode(hasSetTextAction() and hasText("Printer address")).performTextInput(" 10.0.0.5:9100 ")
        onNodeWithText("Save").performClick()
        // Waits for the UI to settle so the Save click has been handled before the preferences are
        // read.
        waitForIdle()

        runBlocking {
            // Preferences are written asynchronously, so both keys are awaited before a
            // DocumentPrinter reads them.
            withTimeout(10_000) { preferences.getString("label_printer").first { it != null } }
            withTimeout(10_000) { preferences.getString("printer").first { it != null } }
            val printers = DocumentPrinter(preferences)
            // Receipts resolve to the printer chosen as the weight ticket printer.
            assertEquals(office.id, printers.printerNameFor(DocumentType.RECEIPT))
            // The manual address becomes a print job whose name and address are both the trimmed
            // text, with the driver shown here.
            assertEquals(PrintJob("10.0.0.5:9100", "10.0.0.5:9100", PrinterDriver.StarMicronics).id, printers.printerNameFor(DocumentType.LABEL))
            // Nothing was chosen for plain documents, so no printer name is returned for them.
            assertEquals(null, printers.printerNameFor(DocumentType.DOCUMENT))
        }
        base.close()
    }

    @Test
    fun `the daily cash summary adds up the day's payments by method and the tills' own movements`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base, cashDrawer = true).setUp()
            val station = TillStationId()
            // Opens a till session at a new station from a count of five 20.00 entries; the cast
            // fails the test if the result is not a success.
            val session = (fixture.tills.processEntries(base.accountId, station, fixture.user, mapOf("20.00" to 5)) as SaveResult.Success<TillSessionId>).value
            // Copper is priced at 2 per unit of weight.
            val copper = fixture.commodity("Copper", "2")
            // Each ticket weighs 10 gross of copper at 2, so each payment is 20.00, Money(2000);
            // two cash and one check payment give 4000 in cash and 2000 by check.
            for (method in listOf(PaymentMethod.Cash, PaymentMethod.Cash, PaymentMethod.Check)) {
                val ticket = fixture.ticket()
                fixture.weighed(ticket, copper, gross = 10)
                fixture.payments.pay(base.accountId, fixture.user, fixture.tickets.getTicket(ticket)!!, method, null, station.value)
            }
            // A payout of 500 and a bank load of 1000 are recorded against the open session.
            fixture.tills.recordMovement(base.accountId, session, station, fixture.user, TillMovementType.PAYOUT, 500)
            fixture.tills.recordMovement(base.accountId, session, station, fixture.user, TillMovementType.BANK_LOAD, 1000)

            val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
            // Only payments and movements made today are summed.
            val summary = fixture.payments.dailyCashSummary(base.accountId, today).first()
            assertEquals(
                mapOf(PaymentMethod.Cash to DailyCashSummary.MethodTotal(2, Money(4000)), PaymentMethod.Check to DailyCashSummary.MethodTotal(1, Money(2000))),
                summary.payments,
            )
            assertEquals(Money(6000), summary.totalPaid)
            // The payout is listed as a negative amount, the bank load as a positive one.
            assertEquals(mapOf(TillMovementType.PAYOUT to Money(-500), TillMovementType.BANK_LOAD to Money(1000)), summary.movements)
            // The till change counts only the movements and the cash paid out: 1000 - 500 - 4000 =
            // -3500; the check payment and the opening count are left out.
            assertEquals(Money(1000 - 500 - 4000), summary.tillChange)
            // A summary for the day before holds no payments, so the day filter excludes today's.
            assertTrue(fixture.payments.dailyCashSummary(base.accountId, today.minus(DatePeriod(days = 1))).first().payments.isEmpty())

            // Built in receipt layout, the report prints the 6000 total as 60.00 in a bold row.
            val printed = DailyCashReport(fixture.account, summary).buildElements(PrinterType.Receipt)
            assertTrue(PrintElement.Row("Total paid", "$60.00", bold = true) in printed)
        }
    }

    /** The backend stand-in on a free port, and a client signed in as its seeded owner. */
    private suspend fun ownerClient(): SupabaseClient {
        // A free port is found by binding port 0 and closing the socket before the backend binds
        // it.
        val port = ServerSocket(0).use { it.localPort }
        val data = Files.createTempDirectory("backend")
        // The backend's main takes the port and a fresh data folder and runs on a daemon thread,
        // so it does not keep the JVM alive after the tests.
        thread(isDaemon = true) { stubs.backend.main(arrayOf(port.toString(), data.toString())) }
        // Polls every 100 ms until a connection succeeds, so sign-in is not tried before the
        // backend listens.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100)
        val client = createSupabaseClient("http://127.0.0.1:$port", AppTarget.LOCAL.supabaseKey) {
            // The session lives in memory only, with no auto refresh and nothing loaded from
            // storage.
            install(Auth) {
                sessionManager = MemorySessionManager()
                alwaysAutoRefresh = false
                autoLoadFromStorage = false
            }
            // Functions is installed alongside Auth.
            install(Functions)
        }
        // Signs in as the owner the backend seeds, so later calls through this client run with the
        // owner's rights.
        client.auth.signInWith(Email) {
            email = "owner@example.com"
            password = "owner-pass-1"
        }
        return client
    }
}
