/*
 * Tests price variable, commodity, quick word and reconciliation view models directly, with no UI,
 * over a LocalDatabaseFixture with a TicketFixture set up on it. Each test builds its repositories
 * over the fixture's database and wraps the view model in base.cleared. It then waits under
 * withTimeout for a flow to reach an expected value, calls the view model, and waits again for the
 * result. The shared Supabase client points at a loopback address with no plugins; it is only
 * passed to AccessChecker and AccountRepository.
 */
package com.dortano.compose.screens

import androidx.compose.runtime.mutableStateOf
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commodity_name_required
import com.dortano.compose.generated.resources.commodity_name_taken
import com.dortano.compose.screens.commodity.CommodityEditViewModel
import com.dortano.compose.screens.commodity.CommodityNameLookup
import com.dortano.compose.screens.pricevariables.PriceVariablesViewModel
import com.dortano.compose.screens.pricevariables.VariableRemovalState
import com.dortano.compose.screens.quickwordsettings.QuickWordsViewModel
import com.dortano.compose.screens.quickwordsettings.moveWord
import com.dortano.compose.screens.reconcile.CheckoutViewModel
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.Weight
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.InventoryRepository
import com.dortano.core.data.LocalDatabaseFixture
import com.dortano.core.data.PackageRepository
import com.dortano.core.data.PriceVariableRepository
import com.dortano.core.data.QuickWordRepository
import com.dortano.core.data.TicketFixture
import com.dortano.core.model.CommodityId
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWordId
import com.dortano.core.model.price.PriceVariableSave
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.network.model.QuickWordDTO
import io.github.jan.supabase.createSupabaseClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.compose.resources.StringResource

/** Price variables, commodities, quick words and reconciliation through their view models. */
class CatalogViewModelsTest {
    /**
     * One client serves every test; none of them expects it to reach a server.
     */
    private val supabase = createSupabaseClient("http://127.0.0.1:9", "anon") {}

    @Test
    fun `a price variable used by a formula cannot be deleted, an unused one can`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            // The Brass commodity's formula names BRASS, so that variable is in use; ZINC is named
            // by nothing.
            fixture.commodity("Brass", "BRASS * 0.9")
            val repository = PriceVariableRepository(base.database, base.accountId)
            repository.save(PriceVariableSave("BRASS", PriceVariableValue.from("2")!!, ""))
            repository.save(PriceVariableSave("ZINC", PriceVariableValue.from("1")!!, ""))
            val viewModel = base.cleared(PriceVariablesViewModel(
                repository, SnackbarMessageQueue(), AccessChecker(base.database, supabase), base.accountId, base.user("Ada", "admin"),
            ))
            // The destructuring relies on BRASS coming before ZINC in the emitted list.
            val (brass, zinc) = withTimeout(10_000) { viewModel.priceVariables.first { it.size == 2 } }
            // canSetPrice is a plain property, not a flow, so it is polled every 10 ms until
            // access has been checked.
            withTimeout(10_000) { while (!viewModel.canSetPrice) delay(10) }

            viewModel.requestDelete(brass)
            // Deleting a used variable gives InUse, whose uses name the commodity that refers to
            // it.
            val blocked = assertIs<VariableRemovalState.InUse>(withTimeout(10_000) { viewModel.deletion.filterNotNull().first() })
            assertEquals(listOf("Brass"), blocked.uses.map { it.detail })
            // Confirming while InUse must not delete: the final list still holds BRASS.
            viewModel.confirmDelete()
            viewModel.dismissDelete()
            viewModel.requestDelete(zinc)
            // An unused variable asks for confirmation instead.
            assertIs<VariableRemovalState.Confirm>(withTimeout(10_000) { viewModel.deletion.filterNotNull().first() })
            viewModel.confirmDelete()
            // After confirmation only BRASS remains.
            assertEquals(listOf("BRASS"), withTimeout(10_000) { viewModel.priceVariables.first { it.size == 1 } }.map { it.name })
        }
    }

    @Test
    fun `a commodity name must be given and not taken by another commodity`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val copper = fixture.commodity("Copper", "3")
            val viewModel = base.cleared(CommodityEditViewModel(
                CommodityFilterSource(base.database), AccountRepository(base.database, supabase), AdjustmentRepository(base.database),
                AccessChecker(base.database, supabase), SnackbarMessageQueue(), base.accountId, fixture.user, copper.value,
            ))
            // The name checks need the loaded state, which holds the account's commodities.
            val state = withTimeout(10_000) { viewModel.state.first { it.loaded } }
            // The error starts set, so the first check shows lookupName clears it.
            val error = mutableStateOf<StringResource?>(Res.string.commodity_name_taken)

            // Copper's own name in any case is no clash for copper itself.
            CommodityNameLookup(state, copper, error).lookupName("COPPER")
            assertNull(error.value)
            // For a different commodity id, copper in lower case still clashes with Copper, so
            // names are compared without regard to case.
            CommodityNameLookup(state, CommodityId(), error).lookupName("copper")
            assertEquals(Res.string.commodity_name_taken, error.value)
            // A name of only spaces counts as not given.
            CommodityNameLookup(state, CommodityId(), error).lookupName("  ")
            assertEquals(Res.string.commodity_name_required, error.value)
        }
    }

    @Test
    fun `a quick word moved to the top keeps that place`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val location = LocationId(fixture.locationId)
            fixture.preferences.setSelectedLocation(location)
            val repository = QuickWordRepository(base.database)
            // Ranks a, b and c order the words Battery, Wire, Radiator.
            repository.save(
                listOf("a" to "Battery", "b" to "Wire", "c" to "Radiator").map { (rank, text) ->
                    QuickWordDTO(QuickWordId(), base.accountId, location, rank, text, Clock.System.now(), null, null)
                },
                fixture.user,
            )
            val viewModel = base.cleared(QuickWordsViewModel(
                repository, AccessChecker(base.database, supabase), SnackbarMessageQueue(), fixture.preferences, base.accountId,
                base.user("Ada", "admin"),
            ))
            val words = withTimeout(10_000) { viewModel.quickWords.first { it.size == 3 } }
            // canEdit must be true before a reorder is attempted.
            withTimeout(10_000) { viewModel.canEdit.first { it } }

            // moveWord works out the list order with the word at index 2 moved to index 0, and the
            // moved word's id goes with it.
            viewModel.reorderQuickWord(words[2].id, words.moveWord(2, 0))
            val moved = withTimeout(10_000) { viewModel.quickWords.first { it.first().text == "Radiator" } }
            // The moved word takes the top place while the others keep their order.
            assertEquals(listOf("Radiator", "Battery", "Wire"), moved.map { it.text })
        }
    }

    @Test
    fun `reconciling a commodity records the count and takes its items and packages off the list`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val copper = fixture.commodity("Copper", "3")
            // A Copper item weighed on a ticket, plus a Copper package with gross weight set, both
            // count toward the commodity's total.
            fixture.weighed(fixture.ticket(), copper, gross = 100)
            val packages = PackageRepository(base.database)
            val pkg = packages.createPackage(base.accountId, fixture.user, copper, UnitOfMeasure.POUND)
            packages.setGrossWeight(fixture.user, pkg.value, Weight(30_000))
            val viewModel = base.cleared(CheckoutViewModel.Dependencies.newInstance(
                CommodityFilterSource(base.database), packages, fixture.tickets, InventoryRepository(base.database),
                base.accountId, fixture.user, copper.value,
            ))
            // The total must have reached 70_000 before the count is submitted, or the adjustment
            // would be worked out from a partial total.
            withTimeout(10_000) { viewModel.total.first { it == Weight(70_000) } }

            // The counted weight is 65_000, with an empty note.
            viewModel.submit(Weight(65_000), "")
            // The adjustment is the count minus the total: 65_000 − 70_000 gives −5_000.
            assertEquals(Weight(-5_000), withTimeout(10_000) { viewModel.coupons.filterNotNull().first() }.adjustment)
            // Once reconciled, the ticket and line item lists turn empty rather than null.
            withTimeout(10_000) { viewModel.tickets.first { it?.isEmpty() == true } }
            withTimeout(10_000) { viewModel.lineItems.first { it?.isEmpty() == true } }
        }
    }
}
