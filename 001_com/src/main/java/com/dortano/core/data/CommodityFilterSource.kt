/*
 * Reads and writes the account's commodities in the local database. Reads map rows to Commodity
 * through toCommodity, as observed lists, a filtered list, a single observed commodity or one-off
 * lookups; several methods only forward to another. save and delete upsert the row inside one
 * database.write block. In that block they also record an UPSERT change whose DTO is built from
 * the stored row.
 */
package com.dortano.core.data

import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.CommodityEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.Commodity
import com.dortano.core.model.CommodityId
import com.dortano.core.model.CommoditySave
import com.dortano.core.model.SaveResult
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.network.model.CommodityDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

/** The account's commodities (callers name it CommodityFilterSource). */
@Inject
class CommodityFilterSource(private val database: AccountDatabase) {
    private val commodities = database.commodities()

    fun observeCommodities(accountId: AccountId): Flow<List<Commodity>> = observeCommodities(accountId.value)

    fun observeCommodities(accountId: Uuid): Flow<List<Commodity>> =
        commodities.observeAll(accountId.toString()).map { rows -> rows.map { it.toCommodity() } }

    /** Commodities of [categoryId] (all when null) whose name or button name holds [query]. */
    fun filter(categoryId: CategoryId?, query: String?): Flow<List<Commodity>> =
        commodities.observeFiltered(categoryId?.toString(), query.orEmpty().trim())
            .map { rows -> rows.map { it.toCommodity() } }

    /**
     * Forwards to filter, which trims the query: "  bolt " is matched as "bolt".
     */
    fun commodities(categoryId: CategoryId?, query: String): Flow<List<Commodity>> = filter(categoryId, query)

    /**
     * filterNotNull means nothing is emitted while the row is absent, instead of null.
     */
    fun observeCommodity(id: Uuid): Flow<Commodity> =
        commodities.observe(id.toString()).filterNotNull().map { it.toCommodity() }

    suspend fun getCommodities(accountId: AccountId): List<Commodity> =
        commodities.getAll(accountId.toString()).map { it.toCommodity() }

    suspend fun getCommodity(id: Uuid): Commodity? = commodities.get(id.toString())?.toCommodity()

    suspend fun get(id: Uuid): Commodity? = getCommodity(id)

    suspend fun save(save: CommoditySave): SaveResult<Unit> = database.write {
        // unit_of_measure holds the enum's name, which toCommodity turns back with valueOf.
        // deleted_at is null, so saving a soft-deleted id restores it.
        val row = CommodityEntity(
            id = save.id.toString(),
            account_id = save.accountId.toString(),
            button_name = save.buttonName,
            category_id = save.categoryId.toString(),
            name = save.name,
            unit_of_measure = save.unitOfMeasure.name,
            is_vehicle = save.isVehicle,
            text_color = save.textColor,
            background_color = save.backgroundColor,
            purchasable = save.purchasable,
            sellable = save.sellable,
            public_price = save.publicPrice,
            modified_at = now(),
            deleted_at = null,
        )
        commodities.upsert(row)
        // The DTO comes from the stored row, so the upload carries the same modified_at.
        database.recordChange("commodity", save.id, UPSERT, CommodityDTO.serializer(), row.toCommodity().toDto())
    }

    /** Soft delete: the row stays with deleted_at set and drops out of every read. */
    suspend fun delete(id: Uuid): SaveResult<Unit> = database.write {
        // An unknown id writes nothing and records no change.
        val row = commodities.get(id.toString()) ?: return@write
        val deleted = row.copy(deleted_at = now(), modified_at = now())
        commodities.upsert(deleted)
        // The soft delete is uploaded as UPSERT with deleted_at set.
        database.recordChange("commodity", id, UPSERT, CommodityDTO.serializer(), deleted.toCommodity().toDto())
    }
}

/**
 * Uuid.parse and UnitOfMeasure.valueOf throw on a malformed id or an unknown unit name.
 */
internal fun CommodityEntity.toCommodity() = Commodity(
    id = CommodityId(Uuid.parse(id)),
    accountId = AccountId(Uuid.parse(account_id)),
    buttonName = button_name,
    categoryId = CategoryId(Uuid.parse(category_id)),
    name = name,
    unitOfMeasure = UnitOfMeasure.valueOf(unit_of_measure),
    isVehicle = is_vehicle,
    textColor = text_color,
    backgroundColor = background_color,
    purchasable = purchasable,
    sellable = sellable,
    publicPrice = public_price,
    modifiedAt = modified_at.toInstant(),
    deletedAt = deleted_at?.toInstant(),
)

private fun Commodity.toDto() = CommodityDTO(
    id, accountId, buttonName, categoryId, name, unitOfMeasure, isVehicle, textColor, backgroundColor,
    purchasable, sellable, publicPrice, modifiedAt, deletedAt,
)
