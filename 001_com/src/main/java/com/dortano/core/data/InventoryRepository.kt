package com.dortano.core.data

import com.dortano.core.common.value.Weight
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.InventoryReconciliationEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.Item
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.Reconciliation
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.UserId
import com.dortano.core.network.model.InventoryReconciliationDTO
import com.dortano.core.network.model.ItemDTO
import com.dortano.core.network.model.PackageDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/** Callers name the reconciliation side of the inventory by this name. */
typealias SubmissionRepository = InventoryRepository

/**
 * A commodity's loose stock, how many items and packages moved it since the last count, and the
 * net weight of its packages still in the yard (not yet in transit or delivered).
 */
data class Stock(val weight: Weight, val activityCount: Int, val packagedWeight: Weight) {
    val onHandWeight: Weight get() = weight
}

/**
 * Stock per commodity: the last count (reconciliation), plus the net weight bought since, less the
 * weight packed since. Submitting a count marks the items and packages it took in as reconciled.
 */
@Inject
class InventoryRepository(private val database: AccountDatabase) {
    private val shipments = database.shipments()
    private val yardStatuses = setOf(PackageStatus.DRAFT, PackageStatus.UNASSIGNED, PackageStatus.ASSIGNED)

    fun getLatest(commodityId: Uuid): Flow<Stock> =
        database.observe("inventory_reconciliation", "ticket_item", "ticket", "package") { stock(commodityId.toString()) }

    suspend fun getStock(commodityId: CommodityId): Stock = stock(commodityId.toString())

    private suspend fun stock(commodityId: String): Stock {
        val counted = shipments.latestReconciliation(commodityId)?.amount ?: 0
        val items = database.tickets().unreconciledItems(commodityId)
        val packages = shipments.unreconciledPackages(commodityId)
        val bought = items.sumOf { (it.gross ?: 0) - (it.tare ?: 0) - (it.deduction ?: 0) }
        val packed = packages.sumOf { (it.gross ?: 0) - (it.tare ?: 0) }
        val inYard = shipments.packagesOf(commodityId).filter { PackageStatus.valueOf(it.status) in yardStatuses }
        return Stock(Weight(counted + bought - packed), items.size + packages.size, Weight(inYard.sumOf { (it.gross ?: 0) - (it.tare ?: 0) }))
    }

    fun observeCoupon(commodityId: Uuid): Flow<Reconciliation?> = database.observe("inventory_reconciliation") {
        shipments.latestReconciliation(commodityId.toString())?.let {
            Reconciliation(
                ReconciliationId(it.id.toUuid()), CommodityId(it.commodity_id.toUuid()), it.created_at.toInstant(),
                UserId(it.created_by_user_id.toUuid()), Weight(it.amount), Weight(it.adjustment), it.notes,
            )
        }
    }

    /**
     * Records a count of [weight] for the commodity; the adjustment is the count less the stock the
     * books gave from the last count, [items] and [packages], which are marked reconciled by it.
     */
    suspend fun submit(
        accountId: AccountId,
        commodityId: Uuid,
        items: List<Item>,
        packages: List<ShipmentPackage>,
        weight: Weight,
        note: String?,
        userId: UserId,
    ): SaveResult<ReconciliationId> = database.write {
        val id = ReconciliationId()
        val time = now()
        val previous = shipments.latestReconciliation(commodityId.toString())?.amount ?: 0
        val expected = previous + items.sumOf { it.weight.thousandths } - packages.sumOf { (it.net ?: Weight.ZERO).thousandths }
        val row = InventoryReconciliationEntity(
            id.toString(), accountId.toString(), time, userId.toString(), commodityId.toString(), weight.thousandths,
            weight.thousandths - expected, note,
        )
        shipments.insertReconciliation(row)
        database.recordChange(
            "inventory_reconciliation", id, UPSERT, InventoryReconciliationDTO.serializer(),
            InventoryReconciliationDTO(id, accountId, time.toInstant(), userId, CommodityId(commodityId), weight, Weight(row.adjustment), note),
        )
        database.tickets().markReconciled(items.map { it.id.toString() }, id.toString(), time)
        for (item in items) {
            database.tickets().item(item.id.toString())?.let { database.recordChange("ticket_item", it.id, UPSERT, ItemDTO.serializer(), it.toItemDto()) }
        }
        shipments.markReconciled(packages.map { it.id.toString() }, id.toString(), time)
        for (pkg in packages) {
            shipments.pkg(pkg.id.toString())?.let { database.recordChange("package", it.id, UPSERT, PackageDTO.serializer(), it.toDto()) }
        }
        id
    }
}
