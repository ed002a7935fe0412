/*
 * Keeps the account's price lists and the items on them in the local database. Each item has
 * weight tiers, and each tier has a formula. Price lists are read as flows or lists. Creating a
 * default list first clears the default flag on the older lists. priceItems combines three
 * database flows (items, filtered commodities and all tiers) into the current item per commodity.
 * Saving an item rewrites its tiers and records a single change that carries both the item and its
 * tiers.
 */
package com.dortano.core.data

import com.dortano.core.common.value.Weight
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.PriceListEntity
import com.dortano.core.data.local.PriceListItemEntity
import com.dortano.core.data.local.PriceTierEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.price.PriceList
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItem
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceTier
import com.dortano.core.model.price.PriceTierSave
import com.dortano.core.network.model.PriceListDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The account's price lists and their items with weight tiers and formulas (callers name it ProfileRepository). */
@Inject
class ProfileRepository(private val database: AccountDatabase) {
    /**
     * Both DAOs are taken once from the database and shared by the methods below.
     */
    private val prices = database.prices()
    private val commodities = database.commodities()

    fun priceLists(accountId: Uuid): Flow<List<PriceList>> =
        prices.observeLists(accountId.toString()).map { rows -> rows.map { it.toPriceList() } }

    suspend fun listPriceListProfiles(accountId: AccountId): List<PriceList> =
        prices.lists(accountId.toString()).map { it.toPriceList() }

    /**
     * Returns the same result as listPriceListProfiles.
     */
    suspend fun getLocations(accountId: AccountId): List<PriceList> = listPriceListProfiles(accountId)

    /** The account's default price list, or null when it has none. */
    suspend fun defaultPriceList(accountId: Uuid): SaveResult<PriceListId?> =
        SaveResult.Success(prices.lists(accountId.toString()).firstOrNull { it.is_default }?.let { PriceListId(Uuid.parse(it.id)) })

    /** Makes a price list; a new default list takes over from the old default. */
    suspend fun createPriceList(accountId: Uuid, name: String, isDefault: Boolean): SaveResult<PriceListId> = database.write {
        val time = now()
        // The old defaults are cleared first, each one upserted and recorded as its own change, so
        // afterwards only the new list is marked as default.
        if (isDefault) {
            prices.lists(accountId.toString()).filter { it.is_default }.forEach {
                val changed = it.copy(is_default = false, modified_at = time)
                prices.upsertList(changed)
                database.recordChange("price_list", it.id, UPSERT, PriceListDTO.serializer(), changed.toDto())
            }
        }
        val id = PriceListId()
        // The new row has null for deleted_at, and it takes the same time stamp as the cleared
        // defaults.
        val row = PriceListEntity(id.toString(), accountId.toString(), name, isDefault, time, null)
        prices.upsertList(row)
        database.recordChange("price_list", id, UPSERT, PriceListDTO.serializer(), row.toDto())
        // The block's last value becomes the result of database.write, so the caller gets the new
        // id.
        id
    }

    /** The current items of [priceListId] whose commodity is in [categoryId] (any when null) and matches [query]. */
    fun priceItems(query: String, categoryId: CategoryId?, priceListId: PriceListId): Flow<List<PriceListItem>> =
        combine(
            prices.observeItems(priceListId.toString()),
            commodities.observeFiltered(categoryId?.toString(), query.trim()),
            prices.observeTiers(),
        ) { items, matching, tiers ->
            val commodityById = matching.associateBy { it.id }
            // Tiers are grouped by item once per emission. Any change in the items, the
            // commodities or the tiers recomputes the whole list.
            val tiersByItem = tiers.groupBy { it.price_list_item_id }
            // Each save adds an item with its effective date: a commodity's price is its latest one.
            items.sortedBy { it.effective_date }.associateBy { it.commodity_id }.values.mapNotNull { item ->
                val commodity = commodityById[item.commodity_id] ?: return@mapNotNull null
                // enumValueOf expects the constant name that savePriceListItem stores, and it
                // throws on any other text.
                PriceListItem(
                    id = PriceListItemId(Uuid.parse(item.id)),
                    priceListId = priceListId,
                    commodity = commodity.toCommodity(),
                    effectiveDate = item.effective_date.toInstant(),
                    unit = enumValueOf(item.pricing_unit),
                    tiers = tiersByItem[item.id].orEmpty().map { it.toTier() },
                )
            }.sortedBy { it.commodity.name.lowercase() }
        }

    /** Stores the item and replaces its tiers in one write, as the backend's save function does. */
    suspend fun savePriceListItem(item: PriceListItemSave, tiers: List<PriceTierSave>): SaveResult<Unit> = database.write {
        // The item is stored with its effective date in epoch milliseconds and its pricing unit
        // under the constant's name.
        prices.upsertItem(
            PriceListItemEntity(
                item.id.toString(), item.accountId.toString(), item.commodityId.toString(), item.priceListId.toString(),
                item.effectiveDate.toEpochMilliseconds(), item.pricingUnit.name, now(),
            )
        )
        // The deletion has to run before the insert. Otherwise the new tiers would be removed too.
        // An empty tier list leaves the item with no tiers.
        prices.deleteTiers(item.id.toString())
        // Weights are stored in thousandths. A missing bound stays null.
        prices.insertTiers(
            tiers.map { PriceTierEntity(price_list_item_id = item.id.toString(), min_weight = it.minWeight?.thousandths, max_weight = it.maxWeight?.thousandths, formula = it.formula) }
        )
        // One JSON object carries both parts, under the keys "price_list_item" and "price_tiers".
        val payload = buildJsonObject {
            put("price_list_item", payloadJson.encodeToJsonElement(PriceListItemSave.serializer(), item))
            put("price_tiers", payloadJson.encodeToJsonElement(ListSerializer(PriceTierSave.serializer()), tiers))
        }
        // The change is recorded under the action name "save_price_list_item" instead of UPSERT,
        // so the item and its tiers travel together as one change.
        database.recordChange("price_list_item", item.id, "save_price_list_item", kotlinx.serialization.json.JsonObject.serializer(), payload)
    }
}

private fun PriceListEntity.toPriceList() =
    PriceList(PriceListId(Uuid.parse(id)), AccountId(Uuid.parse(account_id)), name, is_default, modified_at.toInstant())

private fun PriceListEntity.toDto() = PriceListDTO(
    PriceListId(Uuid.parse(id)), AccountId(Uuid.parse(account_id)), name, modified_at.toInstant(), deleted_at?.toInstant(), is_default,
)

/**
 * Thousandths are wrapped back into Weight. Null bounds stay null.
 */
private fun PriceTierEntity.toTier() = PriceTier(min_weight?.let(::Weight), max_weight?.let(::Weight), formula)
