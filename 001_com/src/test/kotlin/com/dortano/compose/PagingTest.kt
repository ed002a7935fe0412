/*
 * Tests carrier paging against a local database fixture holding 45 saved carriers, Carrier 01 to
 * Carrier 45. The first test drives the carrier picker screen through a view model taken from a
 * session graph. The second calls the paging source directly and checks that a prepended page
 * joins the opened one with no gap or overlap.
 */
package com.dortano.compose

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
import com.dortano.compose.screens.paging.Display
import com.dortano.compose.screens.paging.PagingViewModel
import com.dortano.compose.screens.shipment.OutboundTestGraph
import com.dortano.core.data.CarrierRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CarrierSave
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.createGraphFactory
import io.github.jan.supabase.createSupabaseClient
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher

@OptIn(ExperimentalTestApi::class)
class PagingTest {
    @Test
    fun `the carrier picker pages through all the account's carriers and returns the tapped one`() = LocalDatabaseFixture().use { base ->
        val owner = runBlocking { base.user("owner", "admin") }
        val preferences = PreferenceManager(File(base.folder, "settings.preferences_pb"), base.database)
        // The graph gets the fixture database, a Supabase client at a local address and the test's
        // preferences, then is narrowed to a session for the owner.
        val session = createGraphFactory<OutboundTestGraph.Factory>()
            .create(base.database, createSupabaseClient("http://127.0.0.1:9", "anon") {}, preferences)
            .createSessionGraph(base.accountId, owner)
        // Three pages of 20: the last carrier is on the third.
        val carriers = (1..45).map { CarrierSave(CarrierId(), base.accountId, "Carrier %02d".format(it), null, null, null, null, null, null, null, null, null, null) }
        runBlocking { carriers.forEach { CarrierRepository(base.database).save(owner, it) } }
        val viewModel = base.cleared(session.source.create(PagingViewModel::class, CreationExtras.Empty))
        var picked: CarrierId? = null

        runComposeUiTest(effectContext = StandardTestDispatcher()) {
            setContent { Display(viewModel, carrierSelected = { picked = it }, navigateBack = {}, navigateToCreate = {}) }
            waitUntilExactlyOneExists(hasText("Carrier 01"), timeoutMillis = 5_000)
            // Index 44 is the 45th row; scrolling there makes the later pages load before Carrier
            // 45 can appear.
            onNode(hasScrollToIndexAction()).performScrollToIndex(44)
            waitUntilExactlyOneExists(hasText("Carrier 45"), timeoutMillis = 5_000)
            onNodeWithText("Carrier 45").performClick()
        }
        // picked is set by the carrierSelected callback on the click, and it must equal the id of
        // the last carrier saved.
        assertEquals(carriers.last().id, picked)
    }

    @Test
    fun `a page loaded above a list opened further down holds the rows just before it`() = LocalDatabaseFixture().use { base ->
        val owner = runBlocking { base.user("owner", "admin") }
        val names = (1..45).map { "Carrier %02d".format(it) }
        runBlocking { names.forEach { CarrierRepository(base.database).save(owner, CarrierSave(CarrierId(), base.accountId, it, null, null, null, null, null, null, null, null, null, null)) } }
        val source = base.database.buyers().pagedCarriers(base.accountId.toString())
        runBlocking {
            // Refresh with key 30 and load size 10 opens the list at row 30; the cast to Page
            // makes any other result fail the test.
            val opened = source.load(LoadParams.Refresh(30, 10, false)) as LoadResult.Page
            // Prepending 20 from prevKey must return rows 10 to 29, the rows directly before the
            // opened page.
            val above = source.load(LoadParams.Prepend(opened.prevKey!!, 20, false)) as LoadResult.Page
            // Together the pages must hold rows 10 to 39, Carrier 11 to Carrier 40; a gap or
            // overlap at the boundary fails the comparison.
            assertEquals(names.subList(10, 40), (above.data + opened.data).map { it.name })
        }
    }
}
