/*
 * Reads and writes shipments and packages in the local account database. Reads go through
 * database.observe, which is given the tables the mapping code reads, and build models by looking
 * up the related buyer, carrier and commodity rows. Writes run inside database.write: they upsert
 * the entity, then record the change with a DTO built from that row. PackageRepository turns
 * package rows into models, and ShipmentRepository uses it to fill a shipment's packages. Every
 * package edit goes through update, which reads the current row, applies the change, stamps the
 * time and stores the result.
 */
package com.dortano.core.data

import com.dortano.compose.screens.inventory.PackageFilters
import com.dortano.core.common.value.Weight
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.PackageEntity
import com.dortano.core.data.local.ShipmentEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.ShipmentSave
import com.dortano.core.model.ShipmentStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.network.model.PackageDTO
import com.dortano.core.network.model.ShipmentDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/** Callers name the shipment repository by this name too. */
typealias AccountRepository2 = ShipmentRepository

/** Shipments (bills of lading) to buyers, with their buyer and carrier. */
@Inject
class ShipmentRepository(private val database: AccountDatabase, private val packageRepository: PackageRepository) {
    /**
     * The shipment DAO serves both shipment and package queries.
     */
    private val shipments = database.shipments()

    /** The shipments of the account, or of a buyer or a carrier, given its id. */
    fun shipmentsFor(id: Uuid): Flow<List<Shipment>> =
        database.observe("shipment", "buyer", "carrier") { shipments.shipmentsOf(id.toString()).map { toShipment(it) } }

    /**
     * Returns the same flow as shipmentsFor.
     */
    fun shipments(accountId: Uuid): Flow<List<Shipment>> = shipmentsFor(accountId)

    /**
     * Unwraps the account id and returns the same flow as shipmentsFor.
     */
    fun observeShipments(accountId: AccountId): Flow<List<Shipment>> = shipmentsFor(accountId.value)

    /**
     * Package and commodity are listed because the packages are mapped through toPackage, which
     * reads commodity rows.
     */
    fun observe(id: Uuid): Flow<Shipment?> = database.observe("shipment", "buyer", "carrier", "package", "commodity") {
        // The flow emits null when the shipment has no row.
        shipments.get(id.toString())?.let { row ->
            toShipment(row).copy(packages = shipments.packagesOn(row.id).map { packageRepository.toPackage(it) })
        }
    }

    /** A new draft shipment. */
    suspend fun createShipment(accountId: AccountId, userId: UserId): ShipmentId {
        val id = ShipmentId()
        val time = now()
        // A new shipment starts as DRAFT, with both times set to now and every optional field
        // null. orThrow turns a failed write into an exception, so the id is returned only after
        // the row is stored.
        store(ShipmentEntity(id.toString(), accountId.toString(), time, time, null, null, null, null, ShipmentStatus.DRAFT.name, null, null))
            .orThrow()
        return id
    }

    suspend fun save(save: ShipmentSave, userId: UserId): SaveResult<Unit> {
        // The current row is read only to keep its creation time. A shipment with no row yet gets
        // now.
        val current = shipments.get(save.id.toString())
        // Dates are stored as ISO text and the status under the constant's name. toShipment and
        // store parse them back with LocalDate.parse and valueOf.
        return store(
            ShipmentEntity(
                save.id.toString(), save.accountId.toString(), current?.created_at ?: now(), now(), save.shippingDate?.toString(),
                save.dueDate?.toString(), save.carrierId?.toString(), save.buyerId?.toString(), save.status.name, save.description,
                save.sealNumber,
            )
        )
    }

    /**
     * The recorded DTO is rebuilt from the stored row, so it reflects exactly what was written.
     */
    private suspend fun store(row: ShipmentEntity): SaveResult<Unit> = database.write {
        shipments.upsert(row)
        database.recordChange(
            "shipment", row.id, UPSERT, ShipmentDTO.serializer(),
            ShipmentDTO(
                ShipmentId(row.id.toUuid()), AccountId(row.account_id.toUuid()), row.created_at.toInstant(), row.modified_at.toInstant(),
                row.shipping_date?.let(LocalDate::parse), row.due_date?.let(LocalDate::parse), row.carrier_id?.let { CarrierId(it.toUuid()) },
                row.buyer_id?.let { BuyerId(it.toUuid()) }, ShipmentStatus.valueOf(row.status), row.description, row.seal_number,
            ),
        )
    }

    /**
     * Each mapping makes one buyer lookup and one carrier lookup. A missing buyer or carrier row
     * gives null.
     */
    private suspend fun toShipment(row: ShipmentEntity): Shipment = Shipment(
        id = ShipmentId(row.id.toUuid()),
        accountId = AccountId(row.account_id.toUuid()),
        createdAt = row.created_at.toInstant(),
        modifiedAt = row.modified_at.toInstant(),
        date = row.shipping_date?.let(LocalDate::parse),
        dueDate = row.due_date?.let(LocalDate::parse),
        carrier = row.carrier_id?.let { database.buyers().carrier(it) }?.toCarrier(),
        buyer = row.buyer_id?.let { database.buyers().get(it) }?.toBuyer(),
        status = ShipmentStatus.valueOf(row.status),
        description = row.description,
        sealNumber = row.seal_number,
    )
}

/** A shipment's changeable fields as they stand, for a change to one of them. */
object ShipmentSaveMapper {
    /**
     * Copies every field a ShipmentSave needs, so a caller can change one field and save the rest
     * as they were.
     */
    fun fromShipment(shipment: Shipment, accountId: AccountId) = ShipmentSave(
        shipment.id, accountId, shipment.date, shipment.dueDate, shipment.carrier?.id, shipment.buyer?.id, shipment.status,
        shipment.description, shipment.sealNumber,
    )
}

/** Packages: weighed into inventory from a commodity, then assigned to a shipment. */
@Inject
class PackageRepository(private val database: AccountDatabase) {
    /**
     * Packages are read and written through the shipment DAO.
     */
    private val shipments = database.shipments()

    /**
     * Commodity is listed because toPackage reads the commodity's name and category.
     */
    fun observePackage(id: Uuid): Flow<ShipmentPackage?> = database.observe("package", "commodity") {
        shipments.pkg(id.toString())?.let { toPackage(it) }
    }

    /**
     * Every account package the DAO returns is mapped, with one commodity lookup each.
     */
    fun getPackages(accountId: AccountId): Flow<List<ShipmentPackage>> = database.observe("package", "commodity") {
        shipments.packages(accountId.toString()).map { toPackage(it) }
    }

    /** The account's packages with one of the filter's statuses (all for none), category and commodity. */
    fun observePackages(accountId: AccountId, filters: PackageFilters): Flow<List<ShipmentPackage>> =
        database.observe("package", "commodity") {
            // The filters are applied in memory after mapping. An empty status set, a null
            // category or a null commodity lets every package through on that condition.
            shipments.packages(accountId.toString()).map { toPackage(it) }.filter { pkg ->
                (filters.status.isEmpty() || pkg.status in filters.status) &&
                    (filters.categoryId == null || pkg.categoryId == filters.categoryId) &&
                    (filters.commodityId == null || pkg.commodityId == filters.commodityId)
            }
        }

    /** A commodity's packages not yet counted into a reconciliation. */
    fun observePackages(commodityId: Uuid): Flow<List<ShipmentPackage>> = database.observe("package", "commodity") {
        // The query takes the commodity id directly, so no account is involved.
        shipments.unreconciledPackages(commodityId.toString()).map { toPackage(it) }
    }

    /** A commodity's packages, newest first. */
    fun listLatestInventoryRevisions(commodityId: Uuid): Flow<List<ShipmentPackage>> = database.observe("package", "commodity") {
        // The newest-first order comes from the DAO query.
        shipments.packagesOf(commodityId.toString()).map { toPackage(it) }
    }

    /** A new draft package. */
    suspend fun createPackage(accountId: AccountId, userId: UserId, commodityId: CommodityId?, unitOfMeasure: UnitOfMeasure): PackageId {
        val id = PackageId()
        val time = now()
        // store does not open a write itself, so it is wrapped here. A failed write throws through
        // orThrow.
        database.write {
            // The package starts as DRAFT, with its creation and modification times both set to
            // now and its unit under the constant's name.
            store(
                PackageEntity(
                    id.toString(), accountId.toString(), commodityId?.toString(), time, userId.toString(), null, null, time, null,
                    null, null, null, null, unitOfMeasure.name, PackageStatus.DRAFT.name,
                )
            )
        }.orThrow()
        return id
    }

    /** A new draft package of the commodity whose inventory is shown. */
    suspend fun initiate(accountId: AccountId, userId: UserId, inventoryId: Uuid, unitOfMeasure: UnitOfMeasure): PackageId =
        createPackage(accountId, userId, CommodityId(inventoryId), unitOfMeasure)

    /**
     * Passing null clears the commodity, and toPackage then gives a null name and category.
     */
    suspend fun setCommodity(accountId: UserId, packageId: Uuid, commodityId: CommodityId?) =
        update(packageId) { it.copy(commodity_id = commodityId?.toString()) }

    /**
     * The weight is stored in thousandths.
     */
    suspend fun setGrossWeight(accountId: UserId, packageId: Uuid, weight: Weight) = update(packageId) { it.copy(gross = weight.thousandths) }

    suspend fun setTareWeight(accountId: UserId, packageId: Uuid, weight: Weight) = update(packageId) { it.copy(tare = weight.thousandths) }

    suspend fun setReference(accountId: UserId, packageId: Uuid, reference: String) = update(packageId) { it.copy(notes = reference) }

    suspend fun setPackageType(accountId: UserId, packageId: Uuid, packageType: PackageType) =
        update(packageId) { it.copy(package_type = packageType.name) }

    /**
     * This sets any status directly, unlike setShipment, which derives it from the shipment id.
     */
    suspend fun setStatus(accountId: UserId, packageId: Uuid, status: PackageStatus) = update(packageId) { it.copy(status = status.name) }

    /** Puts the package on a shipment (ASSIGNED) or takes it off (UNASSIGNED). */
    suspend fun setShipment(accountId: UserId, packageId: Uuid, shipmentId: Uuid?) = update(packageId) {
        // The status follows the shipment id: null gives UNASSIGNED and any id gives ASSIGNED,
        // whatever the earlier status was.
        it.copy(bol_id = shipmentId?.toString(), status = (if (shipmentId == null) PackageStatus.UNASSIGNED else PackageStatus.ASSIGNED).name)
    }

    /**
     * Unwraps the PackageId and delegates to setShipment.
     */
    suspend fun assignToShipment(userId: UserId, packageId: PackageId, shipmentId: Uuid?) = setShipment(userId, packageId.value, shipmentId)

    /**
     * A soft delete: deleted_at is set to now, and the row goes out as an UPSERT.
     */
    suspend fun deletePackage(accountId: UserId, packageId: Uuid) = update(packageId) { it.copy(deleted_at = now()) }

    /**
     * Every setter funnels through here, so each edit is one read, change, store and record inside
     * a single database.write.
     */
    private suspend fun update(packageId: Uuid, change: (PackageEntity) -> PackageEntity): SaveResult<Unit> = database.write {
        // When the package has no row, nothing is stored or recorded.
        val current = shipments.pkg(packageId.toString()) ?: return@write
        // modified_at is set after the change is applied, so change lambdas don't have to set it
        // and can't override it.
        store(change(current).copy(modified_at = now()))
    }

    /**
     * Must run inside database.write, as update and createPackage do.
     */
    private suspend fun store(row: PackageEntity) {
        shipments.upsertPackage(row)
        database.recordChange("package", row.id, UPSERT, PackageDTO.serializer(), row.toDto())
    }

    /**
     * Internal so that ShipmentRepository can map the packages on a shipment. The stored enum
     * names are parsed with valueOf, which throws on unknown text.
     */
    internal suspend fun toPackage(row: PackageEntity): ShipmentPackage {
        // A missing commodity row gives null for both commodityName and categoryId.
        val commodity = row.commodity_id?.let { database.commodities().get(it) }
        return ShipmentPackage(
            id = PackageId(row.id.toUuid()),
            accountId = AccountId(row.account_id.toUuid()),
            commodityId = row.commodity_id?.let { CommodityId(it.toUuid()) },
            commodityName = commodity?.name,
            categoryId = commodity?.let { CategoryId(it.category_id.toUuid()) },
            createdAt = row.created_at.toInstant(),
            createdBy = UserId(row.created_by_user_id.toUuid()),
            gross = row.gross?.let(::Weight),
            tare = row.tare?.let(::Weight),
            notes = row.notes,
            packageType = row.package_type?.let(PackageType::valueOf),
            reconciled = row.reconciled?.let { ReconciliationId(it.toUuid()) },
            shipmentId = row.bol_id?.let { ShipmentId(it.toUuid()) },
            unitOfMeasure = UnitOfMeasure.valueOf(row.unit_of_measure),
            status = PackageStatus.valueOf(row.status),
            modifiedAt = row.modified_at.toInstant(),
        )
    }
}

/**
 * Internal because PackageRepository.store records packages with it. Weights go back from
 * thousandths to Weight, and the times go back to instants.
 */
internal fun PackageEntity.toDto() = PackageDTO(
    PackageId(id.toUuid()), AccountId(account_id.toUuid()), commodity_id?.let { CommodityId(it.toUuid()) }, created_at.toInstant(),
    UserId(created_by_user_id.toUuid()), deleted_at?.toInstant(), gross?.let(::Weight), modified_at.toInstant(), notes,
    package_type?.let(PackageType::valueOf), tare?.let(::Weight), reconciled?.let { ReconciliationId(it.toUuid()) },
    bol_id?.let { ShipmentId(it.toUuid()) }, UnitOfMeasure.valueOf(unit_of_measure), PackageStatus.valueOf(status),
)
