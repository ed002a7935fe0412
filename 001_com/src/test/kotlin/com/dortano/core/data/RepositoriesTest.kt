/*
 * Exercises the local repositories against a real database. It covers soft deletes that hide rows
 * but keep upload records, category lookup that ignores case but stays within one account, price
 * items whose tiers are replaced on each save, and quick words ordered by their rank text. Each
 * test builds its own LocalDatabaseFixture, so no rows carry over between tests.
 */
package com.dortano.core.data

import com.dortano.core.common.value.Weight
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CategorySave
import com.dortano.core.model.CommodityId
import com.dortano.core.model.CommoditySave
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWordId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceTierSave
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.network.model.QuickWordDTO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class RepositoriesTest {

    @Test
    fun `soft-deleted categories and commodities drop out of every read but stay for upload`() = runBlocking<Unit> {
        // use closes the fixture even when an assertion fails, which cancels its scopes, closes
        // the database and deletes the folder.
        LocalDatabaseFixture().use { fixture ->
            val categories = AdjustmentRepository(fixture.database)
            val commodities = CommodityFilterSource(fixture.database)
            val id = CategoryId()
            categories.saveCategory(CategorySave(id, fixture.accountId, "Ferrous", null, null))
            val commodity = CommodityId()
            commodities.save(
                CommoditySave(commodity, fixture.accountId, "Steel", null, id, UnitOfMeasure.POUND, false, null, null, true, false, false)
            )

            assertIs<SaveResult.Success<Unit>>(categories.deleteCategory(id))
            commodities.delete(commodity.value)

            assertEquals(emptyList(), categories.observeCategories(fixture.accountId).first())
            assertNull(categories.getCategory(id))
            assertNull(categories.findByName(fixture.accountId, "Ferrous"))
            assertEquals(emptyList(), commodities.observeCommodities(fixture.accountId).first())
            // Two saves and two deletes give 4 pending changes: each delete is queued as a change
            // of its own, not folded into the earlier save.
            assertEquals(4, fixture.database.pendingChanges().all().size)
        }
    }

    @Test
    fun `category names are found in any letter case within the account`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { fixture ->
            val categories = AdjustmentRepository(fixture.database)
            val id = CategoryId()
            categories.saveCategory(CategorySave(id, fixture.accountId, "Copper", null, null))

            // Stored as Copper and found by COPPER.
            assertEquals(id, categories.findByName(fixture.accountId, "COPPER")?.id)
            // With a fresh account id, the same name in another account is not found.
            assertNull(categories.findByName(com.dortano.core.model.AccountId(), "Copper"))
        }
    }

    @Test
    fun `a saved price item keeps its tiers and formulas and a second save replaces them`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { fixture ->
            val prices = ProfileRepository(fixture.database)
            val commodities = CommodityFilterSource(fixture.database)
            val commodity = CommodityId()
            commodities.save(
                CommoditySave(commodity, fixture.accountId, "Brass", null, CategoryId(), UnitOfMeasure.POUND, false, null, null, true, false, false)
            )
            // This is the only list for the account, and the check further down expects
            // defaultPriceList to name it.
            val list = assertIs<SaveResult.Success<PriceListId>>(prices.createPriceList(fixture.accountId.value, "Retail", true)).value
            val item = PriceListItemId()
            val save = PriceListItemSave(item, fixture.accountId, commodity, list, Clock.System.now(), PricingUnit.HUNDREDWEIGHT)
            // Bounds are whole Weight values; a null bound leaves that end of the tier open.
            fun tier(min: Long?, max: Long?, formula: String) =
                PriceTierSave(item, fixture.accountId, min?.let(::Weight), max?.let(::Weight), formula)

            // The first save has two tiers split at 100_000. The second save of the same item has
            // one open tier. If tiers were appended, three would remain, but the test expects one.
            prices.savePriceListItem(save, listOf(tier(null, 100_000, "COPPER * 0.5"), tier(100_000, null, "COPPER * 0.6")))
            prices.savePriceListItem(save, listOf(tier(null, null, "ROUND(COPPER * 0.55, 2)")))

            // single() also requires that saving the same item id twice left one item, not two.
            val saved = prices.priceItems("", null, list).first().single()
            assertEquals(PricingUnit.HUNDREDWEIGHT, saved.unit)
            assertEquals(listOf("ROUND(COPPER * 0.55, 2)"), saved.tiers.map { it.formula })
            assertEquals(list, assertIs<SaveResult.Success<PriceListId?>>(prices.defaultPriceList(fixture.accountId.value)).value)
            // Lowercase copper finds the COPPER formula, and only once because the replaced tiers
            // are gone. COP, a mere prefix, finds nothing, so a usage must match the whole name.
            assertEquals(1, PriceVariableRepository(fixture.database, fixture.accountId).usages(fixture.accountId, "copper").size)
            assertEquals(0, PriceVariableRepository(fixture.database, fixture.accountId).usages(fixture.accountId, "COP").size)
        }
    }

    @Test
    fun `quick words come in the order of their rank keys`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { fixture ->
            val words = QuickWordRepository(fixture.database)
            val location = LocationId(Uuid.parse(fixture.location("Main yard")))
            fun word(rank: String, text: String) =
                QuickWordDTO(QuickWordId(), fixture.accountId, location, rank, text, Clock.System.now(), null, null)
            // The words are saved out of rank order; ranks a, b and c give Battery, Wire,
            // Radiator.
            val middle = word("b", "Wire")
            words.save(listOf(word("c", "Radiator"), middle, word("a", "Battery")), UserId())

            assertEquals(listOf("Battery", "Wire", "Radiator"), words.observe(fixture.accountId, location).first().map { it.text })
            // Moving Wire to rank d and then deleting it must leave only the other two, still in
            // rank order.
            words.save(listOf(middle.copy(rank = "d")), UserId())
            words.delete(QuickWordId(Uuid.parse(middle.id.toString())), UserId())
            assertEquals(listOf("Battery", "Radiator"), words.observe(fixture.accountId, location).first().map { it.text })
            // The delete is also queued for upload as a pending change.
            assertNotNull(fixture.database.pendingChanges().all().lastOrNull { it.operation == DELETE })
        }
    }
}
