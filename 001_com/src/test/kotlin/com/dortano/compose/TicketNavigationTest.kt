/*
 * Drives the signed-in program's navigation host in a Compose UI test over a local database.
 * withHost builds a TicketFixture, runs the test's arrange block, then creates a
 * NavigationTestGraph and a session graph for the fixture's user. It sets AuthenticatedContent
 * under composition locals for the app version, window info, a test-owned ViewModelStore and a
 * factory that passes every view model to the fixture's cleared. Each act block pushes routes on
 * graph.navigator, clicks through the screens and checks both the back stack and the database.
 * Afterwards the host goes back to TicketList and the store is cleared, all before the database
 * fixture closes.
 */
package com.dortano.compose

import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfoV2
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dortano.compose.app.SessionGraph
import com.dortano.compose.components.LocalAppVersion
import com.dortano.compose.app.AppGraph
import com.dortano.compose.navigation.Route
import com.dortano.compose.session.AcsNfcTapSource
import com.dortano.compose.session.AuthService
import com.dortano.compose.session.EnrollmentAuthService
import com.dortano.compose.session.SessionEvents
import com.dortano.compose.util.LocalWindowInfo
import com.dortano.core.common.AppConfig
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.TicketFixture
import com.dortano.core.data.VehicleRepository
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.model.LocationId
import com.dortano.core.model.VehicleId
import com.dortano.core.model.VehicleSave
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.DependencyGraph
import dev.zacsweers.metro.Provides
import dev.zacsweers.metro.createGraphFactory
import dev.zacsweers.metrox.viewmodel.LocalMetroViewModelFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.MetroViewModelFactory
import dev.zacsweers.metrox.viewmodel.ViewModelAssistedFactory
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.realtime.Realtime
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher

/** The app graph as the desktop program makes it, over a test database (the other app bindings are the tests' own). */
@DependencyGraph(AppScope::class)
interface NavigationTestGraph : AppGraph {
    /**
     * The program's SessionEvents and AuthService implementations are bound here, while database,
     * client and preferences arrive through Factory.
     */
    @Provides
    fun sessionEvents(): SessionEvents = AcsNfcTapSource()

    @Provides
    fun authService(appConfig: AppConfig): AuthService = EnrollmentAuthService(appConfig)

    @DependencyGraph.Factory
    fun interface Factory {
        // Each @Provides parameter becomes a binding the graph can inject, so the tests choose the
        // database, the client and the preferences.
        fun create(@Provides database: AccountDatabase, @Provides client: SupabaseClient, @Provides preferences: PreferenceManager): NavigationTestGraph
    }
}

/** [session]'s view model factory, whose view models the fixture waits for before the database closes. */
private fun LocalDatabaseFixture.viewModels(session: SessionGraph) = object : MetroViewModelFactory() {
    // Each provider is wrapped so that every view model it makes passes through cleared on its way
    // out.
    override val viewModelProviders = session.viewModelProviders.mapValues { (_, make) -> { cleared(make()) } }
    // Assisted factories get a new ViewModelAssistedFactory whose create hands its result to
    // cleared.
    override val assistedFactoryProviders = session.assistedFactoryProviders.mapValues { (_, factory) ->
        { object : ViewModelAssistedFactory { override fun create(extras: CreationExtras) = cleared(factory().create(extras)) } }
    }
    // A manual assisted factory type is only known as the map's KClass key, so a
    // java.lang.reflect.Proxy implements that interface at run time.
    override val manualAssistedFactoryProviders = session.manualAssistedFactoryProviders.mapValues { (type, factory) ->
        {
            // Every call is forwarded to the factory the provider returns at that moment, with the
            // same arguments. orEmpty covers the null argument array a no-argument method gets,
            // and any ViewModel result is registered with cleared.
            Proxy.newProxyInstance(type.java.classLoader, arrayOf(type.java)) { _, method, arguments ->
                method.invoke(factory(), *arguments.orEmpty()).also { if (it is ViewModel) cleared(it) }
            } as ManualViewModelAssistedFactory
        }
    }
}

/** Ticket screens reached through the signed-in program's navigation host. */
@OptIn(ExperimentalTestApi::class, ExperimentalMaterial3AdaptiveApi::class)
class TicketNavigationTest {
    /**
     * arrange runs as a suspend extension on the fixture and its result T reaches act along with
     * the fixture and graph; use closes the database once the UI test and the store clearing are
     * done.
     */
    private fun <T> withHost(arrange: suspend TicketFixture.() -> T, act: ComposeUiTest.(TicketFixture, NavigationTestGraph, T) -> Unit) =
        LocalDatabaseFixture().use { base ->
            val fixture = runBlocking { TicketFixture(base).setUp() }
            // The arranged rows are written in runBlocking before any composition, so the first
            // screens already read them.
            val arranged = runBlocking { fixture.arrange() }
            // The client points at a loopback address, and Auth keeps sessions in memory, loads
            // none from storage and never refreshes on its own, so no stored sign-in leaks into
            // the test.
            val graph = createGraphFactory<NavigationTestGraph.Factory>()
                .create(base.database, createSupabaseClient("http://127.0.0.1:9", "anon") {
                install(Auth) {
                    sessionManager = MemorySessionManager()
                    autoLoadFromStorage = false
                    alwaysAutoRefresh = false
                }
                install(Realtime)
            }, fixture.preferences)
            // The session graph is scoped to the fixture's account id and user.
            val session = graph.createSessionGraph(base.accountId, fixture.user)
            // The ViewModelStore belongs to the test, reaches the host through
            // LocalViewModelStoreOwner, and is cleared in finally even when act throws.
            val store = ViewModelStore()
            try {
                // Effects run confined to the test's frames, as the program's run on the UI thread: unconfined, a flow's
                // value could be written from a database thread while the lazy lists measure, and be lost to them.
                runComposeUiTest(effectContext = StandardTestDispatcher()) {
                    setContent {
                        CompositionLocalProvider(
                            LocalAppVersion provides "Development",
                            LocalWindowInfo provides currentWindowAdaptiveInfoV2(),
                            LocalViewModelStoreOwner provides object : ViewModelStoreOwner { override val viewModelStore = store },
                            LocalMetroViewModelFactory provides base.viewModels(session),
                        ) {
                            // logout does nothing here, so a test cannot leave the signed-in
                            // content this way.
                            AuthenticatedContent(graph, fixture.user.value, base.accountId.value, logout = {})
                        }
                    }
                    // act runs with the content already set, on the ComposeUiTest receiver, so it
                    // can find nodes and wait on them.
                    act(fixture, graph, arranged)
                    // Back to the first tab, so the entries' view models are cleared before the database closes.
                    runOnIdle { graph.navigator.navigate(Route.TicketList) }
                    // Waiting for idle lets the navigation to TicketList settle so the removed
                    // entries are disposed.
                    waitForIdle()
                }
            } finally {
                // clear calls onCleared on every view model still held in the store.
                store.clear()
            }
        }

    @Test
    fun `an item moved from the item editor shows on the ticket it went to`() = withHost({
        preferences.setSelectedLocation(LocationId(locationId))
        val from = ticket()
        val to = ticket()
        // This description is the text the move picker shows for the target ticket and that the
        // test clicks later.
        tickets.setDescription(user, to, "Second scale")
        // The item is a Copper line weighed on the from ticket; the Triple carries the three ids
        // into act.
        Triple(from, to, weighed(from, commodity("Copper", "3"), 100))
    }) { fixture, graph, (from, to, item) ->
        runOnIdle { graph.navigator.push(Route.Ticket(from)); graph.navigator.push(Route.ItemEdit(item)) }
        // The editor showing Copper means the item has loaded, and waiting for idle lets the Move
        // item button settle before the click.
        waitUntilAtLeastOneExists(hasText("Copper"), 10_000)
        waitForIdle()
        onNodeWithContentDescription("Move item").performClick()
        waitUntilExactlyOneExists(hasText("Second scale"), 10_000)
        waitForIdle()
        onNodeWithText("Second scale").performClick()

        // Picking a ticket replaces the editor: the stack ends in Ticket(to) with ItemEdit gone
        // and Ticket(from) kept beneath.
        waitUntil(timeoutMillis = 10_000) { graph.navigator.backStack.last() == Route.Ticket(to) }
        assertEquals(listOf(Route.TicketList, Route.Ticket(from), Route.Ticket(to)), graph.navigator.backStack.toList())
        // The first value observed for the item comes from the database and must already name the
        // target ticket.
        assertEquals(to, runBlocking { fixture.tickets.observeItem(item.value).first() }!!.ticketId)
        // The moved item's commodity now shows on the target ticket's screen.
        waitUntilAtLeastOneExists(hasText("Copper"), 10_000)
    }

    @Test
    fun `a customer's vehicle picked from the ticket goes on the ticket`() = withHost({
        val ticket = ticket()
        val customer = customer("Lee", "Robin")
        tickets.setCustomer(user, ticket, customer)
        // The truck is owned by the ticket's customer, with plate XY12 and make Ford; every other
        // optional field is null.
        val truck = VehicleSave(VehicleId(), base.accountId, customer, "XY12", null, "Ford", null, null, null, null, null)
        VehicleRepository(database).saveVehicle(truck, user)
        ticket to truck
    }) { fixture, graph, (ticket, truck) ->
        runOnIdle { graph.navigator.push(Route.Ticket(ticket)) }
        // A ticket with a customer but no vehicle shows No vehicle, and clicking it opens the
        // vehicle picker.
        waitUntilExactlyOneExists(hasText("No vehicle"), 10_000)
        waitForIdle()
        onNodeWithText("No vehicle").performClick()
        // The picker route carries a list of owner ids, here only the ticket customer's, and is
        // compared by equality.
        waitUntil(timeoutMillis = 10_000) { graph.navigator.backStack.last() == Route.VehicleSelect(listOf(truck.ownerId)) }
        waitUntilExactlyOneExists(hasText("XY12 Ford"), 10_000)
        waitForIdle()
        // The picker row's label joins the plate and the make.
        onNodeWithText("XY12 Ford").performClick()

        // The database is polled until the ticket's vehicle id matches the truck.
        waitUntil(timeoutMillis = 10_000) { runBlocking { fixture.tickets.getTicket(ticket) }?.vehicle?.id == truck.id }
        // After the pick the picker route is popped, leaving the ticket on top.
        assertEquals(listOf(Route.TicketList, Route.Ticket(ticket)), graph.navigator.backStack.toList())
        // The ticket screen now shows the chosen vehicle's label.
        waitUntilExactlyOneExists(hasText("XY12 Ford"), 10_000)
    }
}
