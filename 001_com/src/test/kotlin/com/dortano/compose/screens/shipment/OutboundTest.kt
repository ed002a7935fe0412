/*
 * Tests the outbound screens' view models for buyers, carriers, packages and shipments, created
 * the way the app creates them: from a session graph. TestAppBindings supplies the app-level
 * objects the graph needs beyond the database, client and preferences that OutboundTestGraph's
 * factory takes. withSession sets up a ticket fixture, builds the graph, passes the graph's scope
 * to the fixture and opens a session graph for the fixture's account and user before running the
 * test body. The tests then create view models through the session source, drive them, wait on
 * their state flows, and in some cases render the screens or check what a local printer received.
 */
package com.dortano.compose.screens.shipment

import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfoV2
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.idle
import org.jetbrains.compose.resources.getString
import stubs.devices.ScaleServer
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.lifecycle.viewmodel.CreationExtras
import com.dortano.compose.app.SessionGraph
import com.dortano.compose.print.PrintQueueApi
import com.dortano.compose.screens.buyeredit.BuyerEditViewModel
import com.dortano.compose.screens.buyerview.BuyerViewModel
import com.dortano.compose.screens.carrieredit.CarrierEditViewModel
import com.dortano.compose.screens.carrierview.DetailViewModel
import com.dortano.compose.screens.packageeditor.PackageEditorFrame
import com.dortano.compose.screens.packageeditor.PackageEditorViewModel
import com.dortano.compose.screens.scale.ScaleViewModel
import com.dortano.compose.util.LocalAppConfig
import com.dortano.compose.screens.packageselect.PackageSelectViewModel
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.LocalWindowInfo
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.common.AppConfig
import com.dortano.core.common.AppTarget
import com.dortano.core.common.value.Weight
import com.dortano.core.data.BuyerRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.PackageRepository
import com.dortano.core.data.PictureRepository
import com.dortano.core.data.ShipmentRepository
import com.dortano.core.data.TicketFixture
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.model.BuyerId
import com.dortano.core.model.BuyerSave
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CarrierSave
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.ShipmentStatus
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.print.PrintSettings
import com.dortano.core.print.model.PrintJob
import com.dortano.core.print.model.PrinterDriver
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.BindingContainer
import dev.zacsweers.metro.ContributesTo
import dev.zacsweers.metro.DependencyGraph
import dev.zacsweers.metro.Provides
import dev.zacsweers.metro.SingleIn
import dev.zacsweers.metro.createGraphFactory
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path
import stubs.devices.RawSink
import kotlinx.io.files.FileSystem
import kotlinx.io.files.SystemFileSystem
import com.dortano.compose.session.SessionModule
import com.dortano.compose.session.SessionStore

/** What the desktop app graph gives the session's view models besides the database, client and preferences. */
@BindingContainer
@ContributesTo(AppScope::class)
object TestAppBindings {
    /**
     * One queue per graph, so view models posting messages and the tests reading graph.messages
     * see the same list.
     */
    @Provides @SingleIn(AppScope::class)
    fun messages(): SnackbarMessageQueue = SnackbarMessageQueue()

    /**
     * Unscoped, but it returns the scoped queue, so messages sent through MessageSink land in that
     * same queue.
     */
    @Provides
    fun messageSink(queue: SnackbarMessageQueue): MessageSink = queue

    /**
     * The SupervisorJob keeps one failing child from cancelling the other work on this scope; one
     * scope is made per graph.
     */
    @Provides @SingleIn(AppScope::class)
    fun scope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Anything asking for a CoroutineDispatcher gets the IO dispatcher.
     */
    @Provides
    fun dispatcher(): CoroutineDispatcher = Dispatchers.IO

    /**
     * The print module's DocumentPrinter also serves where the settings interface of that name is
     * asked for.
     */
    @Provides
    fun documentPrinter(printer: com.dortano.core.print.DocumentPrinter): com.dortano.core.settings.DocumentPrinter = printer

    /**
     * Each graph gets its own temporary folder, used for every path the app config names.
     */
    @Provides @SingleIn(AppScope::class)
    fun appConfig(): AppConfig = Path(createTempDirectory("app").toString()).let { AppConfig(AppTarget.LOCAL, it, it, null, it) }

    /**
     * The injected PreferenceManager also serves as the settings interface of that name.
     */
    @Provides
    fun settings(preferences: PreferenceManager): com.dortano.core.settings.PreferenceManager = preferences

    /**
     * Files are read and written through the system file system.
     */
    @Provides
    fun fileSystem(): FileSystem = SystemFileSystem

    /**
     * The session store comes from SessionModule.getSessionStore.
     */
    @Provides
    fun sessionStore(): SessionStore = SessionModule.getSessionStore()
}

/**
 * The graph extends SessionGraph.SessionGraphSource, so tests can open a session graph from it.
 */
@DependencyGraph(AppScope::class)
interface OutboundTestGraph : SessionGraph.SessionGraphSource {
    /**
     * These are exposed so tests can select a printer, read posted messages and pass the scope on
     * to the fixture.
     */
    val printQueue: PrintQueueApi
    val messages: SnackbarMessageQueue
    val scope: CoroutineScope

    @DependencyGraph.Factory
    fun interface Factory {
        /**
         * The three arguments are bound as instances in the graph, so everything else in it is
         * built on the test's database, client and preferences.
         */
        fun create(@Provides database: AccountDatabase, @Provides client: SupabaseClient, @Provides preferences: PreferenceManager): OutboundTestGraph
    }
}

/** Buyers, carriers, packages and shipments through the view models the outbound screens get from the session graph. */
@OptIn(ExperimentalTestApi::class, ExperimentalMaterial3AdaptiveApi::class)
class OutboundTest {
    /**
     * Fixture setup, graph creation and the session graph all run in one runBlocking, and the
     * block's result is returned to the test.
     */
    private fun <T> LocalDatabaseFixture.withSession(block: suspend (TicketFixture, OutboundTestGraph, SessionGraph) -> T): T = runBlocking {
        val fixture = TicketFixture(this@withSession).setUp()
        // The graph gets a client that is never signed in, along with the fixture's preferences.
        val graph = createGraphFactory<OutboundTestGraph.Factory>()
            .create(database, createSupabaseClient("http://127.0.0.1:9", "anon") {}, fixture.preferences)
        // The fixture is handed the graph's scope before any view model is made.
        scope(graph.scope)
        block(fixture, graph, graph.createSessionGraph(accountId, fixture.user))
    }

    @Test
    fun `a new buyer and a new carrier are saved and shown on their view screens`() = LocalDatabaseFixture().use { base ->
        base.withSession { _, _, session ->
            val views = session.source
            // An assisted factory is taken from the session source and called with null to edit a
            // new buyer.
            val buyerEdit = base.cleared(views.createManuallyAssistedFactory(BuyerEditViewModel.Factory::class)().create(null))
            val buyer = BuyerSave(BuyerId(), base.accountId, "Mill Metals", "A-1", null, null, null, "1 Mill Road", null, "Springfield", null, null, null)
            buyerEdit.save(buyer)
            // The state's saved value is the id of the buyer just saved.
            assertEquals(buyer.id, withTimeout(10_000) { buyerEdit.uiState.first { it.saved != null } }.saved)
            val buyerView = base.cleared(views.createManuallyAssistedFactory(BuyerViewModel.Factory::class)().create(buyer.id.value))
            // A fresh view model loads the buyer by id, so the town is read back from the
            // database, not from the edit form.
            assertEquals("Springfield", withTimeout(10_000) { buyerView.account.first { it != null } }!!.address.town)

            // Carriers follow the same path as buyers: a new-carrier editor, a save, then a
            // separate view model reading the carrier back by id.
            val carrierEdit = base.cleared(views.createManuallyAssistedFactory(CarrierEditViewModel.ViewModelFactory::class)().create(null))
            val carrier = CarrierSave(CarrierId(), base.accountId, "Road Haul", null, null, "555-0100", null, null, null, null, null, null, null)
            carrierEdit.save(carrier)
            withTimeout(10_000) { carrierEdit.state.first { it.savedCarrierId == carrier.id } }
            val carrierView = base.cleared(views.createManuallyAssistedFactory(DetailViewModel.Factory::class)().create(carrier.id.value))
            assertEquals("555-0100", withTimeout(10_000) { carrierView.detail.first { it != null } }!!.phoneNumber)
        }
    }

    @Test
    fun `a weighed package goes on a shipment whose status needs a date, and its bill of lading prints`() = LocalDatabaseFixture().use { base ->
        val sink = RawSink(0, createTempDirectory("printer").toFile())
        base.withSession { fixture, graph, session ->
            val views = session.source
            // Bills of lading go to the local printer's port.
            fixture.preferences.setString("bol_printer", PrintJob("127.0.0.1:${sink.port}", "127.0.0.1", PrinterDriver.StarMicronics).id)
            val select = base.cleared(views.create(PackageSelectViewModel::class, CreationExtras.Empty))
            select.createPackage()
            // Creating a package emits a navigation event carrying the new package's id.
            val packageId = withTimeout(10_000) { select.navigationEvents.first { it.isNotEmpty() } }.single().packageId
            val editor = base.cleared(views.createManuallyAssistedFactory(PackageEditorViewModel.PackageEditorViewModelFactory::class)().create(packageId.value))
            // Weights count thousandths of a unit: 1_200_000 gross less 50_000 tare gives
            // 1_150_000, printed on the bill and shown on screen as 1150.
            editor.setGrossWeight(Weight(1_200_000))
            editor.setTareWeight(Weight(50_000))
            val weighed = withTimeout(10_000) { editor.packageState.first { it?.tare != null && it.gross != null } }!!
            assertEquals(Weight(1_150_000), weighed.net)
            // Finishing the package moves it to UNASSIGNED, awaited before it is put on a
            // shipment.
            editor.onDoneClicked()
            withTimeout(10_000) { editor.packageState.first { it?.status == PackageStatus.UNASSIGNED } }

            // The shipment is created straight through the repository, then opened through its
            // view model.
            val shipmentId = ShipmentRepository(base.database, PackageRepository(base.database)).createShipment(base.accountId, fixture.user)
            val shipment = base.cleared(views.createManuallyAssistedFactory(ShipmentViewModel.Factory::class)().create(shipmentId.value))
            withTimeout(10_000) { shipment.shipmentState.first { it != null } }
            shipment.assignPackage(packageId)
            // Assignment is checked on both sides: the shipment lists exactly this package, and
            // the package editor sees it as ASSIGNED.
            withTimeout(10_000) { shipment.shipmentState.first { it?.packages?.map { p -> p.id } == listOf(packageId) } }
            withTimeout(10_000) { editor.packageState.first { it?.status == PackageStatus.ASSIGNED } }

            // Without a shipping date the status stays a draft and the user is told.
            shipment.setStatus(ShipmentStatus.IN_TRANSIT)
            // The refused status change posts one message, the first one in the graph's queue.
            assertEquals(1, graph.messages.messages.value.size)
            shipment.setShippingDate(LocalDate(2026, 12, 16))
            // The date must reach the state before the status is tried again.
            withTimeout(10_000) { shipment.shipmentState.first { it?.date != null } }
            shipment.setStatus(ShipmentStatus.IN_TRANSIT)
            withTimeout(10_000) { shipment.shipmentState.first { it?.status == ShipmentStatus.IN_TRANSIT } }

            // The printer selection is closed when the block ends; the print request and the wait
            // for a received job both run inside it.
            graph.printQueue.selectPrinter(PrintSettings()).use {
                shipment.requestPrint()
                withTimeout(10_000) { while (sink.jobs().isEmpty()) delay(50) }
            }
        }
        // The printer is closed before its jobs are read back.
        sink.close()
        // ISO_8859_1 maps each byte to one character, so the job's text can be searched whatever
        // its control bytes are.
        val bill = String(sink.jobs().single().readBytes(), Charsets.ISO_8859_1)
        assertContains(bill, "Bill of lading")
        assertContains(bill, "Consignee copy")
        // The pattern allows one non-digit between 1 and 150, so the net weight matches with or
        // without a thousands separator.
        assertTrue(Regex("""1\D?150""").containsMatchIn(bill), "the package's net weight is on the bill")
    }

    @Test
    fun `the shipment screen shows the shipment's buyer and packages`() = LocalDatabaseFixture().use { base ->
        val buyer = BuyerSave(BuyerId(), base.accountId, "Mill Metals", null, null, null, null, null, null, null, null, null, null)
        // The session work runs first; the view model and the expected package label are returned
        // so the UI test runs outside withSession's runBlocking.
        val (viewModel, packageName) = base.withSession { fixture, _, session ->
            BuyerRepository(base.database).saveBuyer(fixture.user, buyer)
            val packages = PackageRepository(base.database)
            val pkg = packages.createPackage(base.accountId, fixture.user, null, UnitOfMeasure.POUND)
            val shipmentId = ShipmentRepository(base.database, packages).createShipment(base.accountId, fixture.user)
            val viewModel = base.cleared(session.source.createManuallyAssistedFactory(ShipmentViewModel.Factory::class)().create(shipmentId.value))
            withTimeout(10_000) { viewModel.shipmentState.first { it != null } }
            viewModel.setUser(buyer.id)
            viewModel.assignPackage(pkg)
            // Waits until the shipment state carries both the buyer and its single package before
            // rendering.
            withTimeout(10_000) { viewModel.shipmentState.first { it?.buyer != null && it.packages?.size == 1 } }
            // The package's label is the first dash-separated part of its id, in upper case.
            viewModel to pkg.toString().substringBefore('-').uppercase()
        }
        runComposeUiTest(effectContext = StandardTestDispatcher()) {
            setContent {
                // The screen reads window information through LocalWindowInfo, so it is provided
                // here.
                CompositionLocalProvider(LocalWindowInfo provides currentWindowAdaptiveInfoV2()) {
                    ShipmentScreen(viewModel, onPackageClick = {}, onAddPackage = {}, onEditBuyer = {}, onEditCarrier = {}, onBack = {})
                }
            }
            // The buyer line appears once the view model's state reaches the screen.
            waitUntilExactlyOneExists(hasText("Buyer: Mill Metals"), timeoutMillis = 5_000)
            onNodeWithText(packageName).assertExists()
        }
    }

    @Test
    fun `the package editor opens on a weighed package, shows its net weight and pictures and reads its gross weight from the scale`() =
        ScaleServer(0) { "1300" }.use { scaleStandIn -> LocalDatabaseFixture().use { base ->
        val config = Path(createTempDirectory("app").toString()).let { AppConfig(AppTarget.LOCAL, it, it, null, it) }
        val (editor, scale) = base.withSession { fixture, _, session ->
            fixture.preferences.putString("scale_hostname", "127.0.0.1")
            fixture.preferences.putInt("scale_port", scaleStandIn.port)
            val pkg = PackageRepository(base.database).createPackage(base.accountId, fixture.user, null, UnitOfMeasure.POUND)
            // A three-byte file is stored twice under the names 1 and 2, giving the package two
            // pictures.
            val photo = File(base.folder, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
            val pictures = PictureRepository(base.database, config)
            for (name in listOf("1", "2")) pictures.store(base.accountId, fixture.user, pkg.value, name, Path(photo.path))
            val editor = base.cleared(session.source.createManuallyAssistedFactory(PackageEditorViewModel.PackageEditorViewModelFactory::class)().create(pkg.value))
            editor.setGrossWeight(Weight(1_200_000))
            editor.setTareWeight(Weight(50_000))
            // Gross and tare must be stored before the editor is rendered, so it opens on a
            // weighed package.
            withTimeout(10_000) { editor.packageState.first { it?.tare != null && it.gross != null } }
            editor to base.cleared(session.source.create(ScaleViewModel::class, CreationExtras.Empty))
        }
        // The read button's label is the idle resource string, loaded once here to find the
        // buttons by text.
        val readScale = runBlocking { getString(Res.string.idle) }
        runComposeUiTest(effectContext = StandardTestDispatcher()) {
            setContent {
                CompositionLocalProvider(LocalWindowInfo provides currentWindowAdaptiveInfoV2(), LocalAppConfig provides config) {
                    PackageEditorFrame(editor, scale, onCancel = {}, onDone = {}, onDelete = {}, onPhotoTaken = {})
                }
            }
            // 1_200_000 less 50_000 is shown as 1150 POUND.
            waitUntilExactlyOneExists(hasText("1150 POUND"), timeoutMillis = 5_000)
            // The package's two stored pictures are in its photo section.
            waitUntilExactlyOneExists(hasText("1 / 2"), timeoutMillis = 5_000)
            // The gross section's read button comes first; the scale's 1300 goes into GROSS, so the net is 1250.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(readScale) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            // The first enabled read button belongs to the gross section, so its reading replaces
            // the gross weight.
            onAllNodesWithText(readScale)[0].performClick()
            // The scale's 1300 less the 50 tare gives 1250; the long timeout allows for the scale
            // connection and the steady reading.
            waitUntilExactlyOneExists(hasText("1250 POUND"), timeoutMillis = 20_000)
        }
    } }
}
