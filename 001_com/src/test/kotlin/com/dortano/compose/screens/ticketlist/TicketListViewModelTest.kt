/*
 * Tests that creating a ticket from the ticket list view model opens it and lists it among both
 * the open tickets and the selected location's tickets. The view model is built over a local
 * database fixture, a Supabase client with in-memory auth and realtime, and a local session store
 * that runs in a scope the test owns. Both that scope and the view model's own scope are cancelled
 * in the finally block, so no coroutine outlives the test.
 */
package com.dortano.compose.screens.ticketlist

import androidx.lifecycle.viewModelScope
import com.dortano.compose.session.CommodityState
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.barcode.BarcodeReader
import com.dortano.core.common.AppConfig
import com.dortano.core.common.AppTarget
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AuthRepository
import com.dortano.core.data.ChangeRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.LocalSessionStore
import com.dortano.core.data.TicketFixture
import com.dortano.core.data.loaded
import com.dortano.core.domain.service.DeviceSettings
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.realtime.Realtime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.files.Path

class TicketListViewModelTest {
    @Test
    fun `a ticket made from the list opens and shows in the location's open and today's lists`() = runBlocking {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            // Auth keeps its session only in memory, loads nothing from storage at start, and
            // never refreshes on its own.
            val client = createSupabaseClient("http://127.0.0.1:9", "anon") {
                install(Auth) {
                    sessionManager = MemorySessionManager()
                    autoLoadFromStorage = false
                    alwaysAutoRefresh = false
                }
                install(Realtime)
            }
            // A SupervisorJob, so a failing child does not cancel the session store's or the
            // device settings' other coroutines.
            val scope = CoroutineScope(SupervisorJob())
            val folder = Path(base.folder.path)
            val config = AppConfig(AppTarget.LOCAL, folder, folder, null, folder)
            val monitor = LocalSessionStore(config, client, scope)
            val messages = SnackbarMessageQueue()
            // The same LocalSessionStore fills two parameters, and tickets fills two as well.
            val viewModel = with(fixture) {
                TicketListViewModel(
                    messages, tickets, AccountRepository(database, client), AccessChecker(database, client),
                    BarcodeReader(), DeviceSettings(preferences, scope), tickets, ChangeRepository(database, client, preferences),
                    monitor, AuthRepository(client), monitor, preferences, CommodityState(config), account.id, user,
                )
            }
            try {
                // One 30-second bound covers both the retry loop and the wait for navigation.
                withTimeout(30_000) {
                    // The selected location arrives from the preferences after the view model starts;
                    // a create before it is refused with a message.
                    while (true) {
                        // Each refused create leaves at least one message; an empty queue after
                        // the call means it was accepted.
                        viewModel.createTicket()
                        val refused = messages.messages.value
                        if (refused.isEmpty()) break
                        // The refusals are dismissed, so the next round's emptiness check sees
                        // only what that attempt posted.
                        refused.forEach(messages::dismiss)
                        delay(50)
                    }
                    // Waits for the first navigation event that opens a ticket; its id is the
                    // created ticket's.
                    val opened = viewModel.uiStateFlow.map { it.navigationEvent }
                        .filterIsInstance<NavigationEvent.TicketEvent>().first()
                    // Both lists must hold exactly the one created ticket, in the loaded page
                    // data.
                    assertEquals(listOf(opened.ticketId), viewModel.openTickets.loaded().map { it.id })
                    assertEquals(listOf(opened.ticketId), viewModel.ticketsByLocation.loaded().map { it.id })
                }
            } finally {
                // The view model is not cleared by an owner here, so its scope is cancelled and
                // awaited before the scope its dependencies run in.
                viewModel.viewModelScope.coroutineContext.job.cancelAndJoin()
                scope.cancel()
            }
        }
    }
}
