/*
 * Room DAOs for the outbound and till tables: buyers and carriers, shipments with their packages
 * and inventory reconciliations, and till stations, device bindings, sessions, counts and
 * movements. Reads are suspend lookups or lists, plus Flows that re-run on table writes and
 * PagingSources built by PagingSourceConverter. Reconciling takes two calls: unreconciledPackages
 * finds a commodity's uncounted packages, then markReconciled stamps them with the new
 * reconciliation's id so later calls skip them. None of these methods writes a pending_change row.
 */
package com.dortano.core.data.local

import androidx.paging.PagingSource
import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query
import androidx.room3.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface BuyerDao {
    /**
     * The Flow emits null while the row is missing. It re-runs after any write to the buyer table,
     * so it can emit the same row again.
     */
    @Query("SELECT * FROM buyer WHERE id = :id")
    fun observe(id: String): Flow<BuyerEntity?>

    @Query("SELECT * FROM buyer WHERE id = :id")
    suspend fun get(id: String): BuyerEntity?

    @Query("SELECT * FROM buyer WHERE account_id = :accountId ORDER BY name COLLATE NOCASE")
    fun paged(accountId: String): PagingSource<Int, BuyerEntity>

    @Upsert
    suspend fun upsert(buyer: BuyerEntity)

    /**
     * The carrier queries have the same shapes as the buyer queries, but they read the carrier
     * table.
     */
    @Query("SELECT * FROM carrier WHERE id = :id")
    fun observeCarrier(id: String): Flow<CarrierEntity?>

    @Query("SELECT * FROM carrier WHERE id = :id")
    suspend fun carrier(id: String): CarrierEntity?

    @Query("SELECT * FROM carrier WHERE account_id = :accountId ORDER BY name COLLATE NOCASE")
    fun pagedCarriers(accountId: String): PagingSource<Int, CarrierEntity>

    @Upsert
    suspend fun upsertCarrier(carrier: CarrierEntity)
}

@Dao
interface ShipmentDao {
    /**
     * Unlike the package reads, shipment queries apply no deleted_at filter, because the shipment
     * table has no such column.
     */
    @Query("SELECT * FROM shipment WHERE id = :id")
    suspend fun get(id: String): ShipmentEntity?

    @Query(
        "SELECT * FROM shipment WHERE (account_id = :id OR buyer_id = :id OR carrier_id = :id) " +
            "ORDER BY created_at DESC"
    )
    /**
     * One id is compared with three columns, so passing an account id, a buyer id or a carrier id
     * lists that party's shipments, newest first.
     */
    suspend fun shipmentsOf(id: String): List<ShipmentEntity>

    @Upsert
    suspend fun upsert(shipment: ShipmentEntity)

    /**
     * A soft-deleted package reads as missing here, even though upsertPackage can still write it.
     */
    @Query("SELECT * FROM package WHERE id = :id AND deleted_at IS NULL")
    suspend fun pkg(id: String): PackageEntity?

    @Query("SELECT * FROM package WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY created_at DESC")
    suspend fun packages(accountId: String): List<PackageEntity>

    /**
     * bol_id holds the shipment's id, and the packages on it are listed oldest first.
     */
    @Query("SELECT * FROM package WHERE bol_id = :shipmentId AND deleted_at IS NULL ORDER BY created_at")
    suspend fun packagesOn(shipmentId: String): List<PackageEntity>

    /** A commodity's packages not yet counted into a reconciliation. */
    @Query(
        "SELECT * FROM package WHERE commodity_id = :commodityId AND deleted_at IS NULL AND reconciled IS NULL " +
            "ORDER BY created_at"
    )
    /**
     * reconciled holds the id of the reconciliation that counted the package. A null value means
     * the package has not been counted yet.
     */
    suspend fun unreconciledPackages(commodityId: String): List<PackageEntity>

    @Query("SELECT * FROM package WHERE commodity_id = :commodityId AND deleted_at IS NULL ORDER BY created_at DESC")
    suspend fun packagesOf(commodityId: String): List<PackageEntity>

    @Upsert
    suspend fun upsertPackage(pkg: PackageEntity)

    /**
     * The update does not check deleted_at or the current reconciled value, so stamping the same
     * ids twice moves them to the later reconciliation. An empty ids list updates nothing.
     */
    @Query("UPDATE package SET reconciled = :reconciliationId, modified_at = :modifiedAt WHERE id IN (:ids)")
    suspend fun markReconciled(ids: List<String>, reconciliationId: String, modifiedAt: Long)

    /**
     * Returns the newest reconciliation by created_at, or null when the commodity has never been
     * reconciled.
     */
    @Query("SELECT * FROM inventory_reconciliation WHERE commodity_id = :commodityId ORDER BY created_at DESC LIMIT 1")
    suspend fun latestReconciliation(commodityId: String): InventoryReconciliationEntity?

    @Insert
    suspend fun insertReconciliation(reconciliation: InventoryReconciliationEntity)
}

@Dao
interface TillDao {
    /**
     * Soft-deleted stations are left out of this list, but station(id) below still returns them.
     */
    @Query("SELECT * FROM till_station WHERE account_id = :accountId AND deleted_at IS NULL ORDER BY name COLLATE NOCASE")
    suspend fun stations(accountId: String): List<TillStationEntity>

    @Query("SELECT * FROM till_station WHERE id = :id")
    suspend fun station(id: String): TillStationEntity?

    @Upsert
    suspend fun upsertStation(station: TillStationEntity)

    /**
     * A device is looked up per account, and only a binding that is not soft-deleted counts. If
     * several bindings are live, LIMIT 1 returns one of them.
     */
    @Query("SELECT * FROM device_station_binding WHERE account_id = :accountId AND device_id = :deviceId AND deleted_at IS NULL LIMIT 1")
    suspend fun binding(accountId: String, deviceId: String): DeviceStationBindingEntity?

    @Upsert
    suspend fun upsertBinding(binding: DeviceStationBindingEntity)

    /**
     * The session is returned whether it is open or closed. openSession below narrows the search
     * to rows whose closed_at is null.
     */
    @Query("SELECT * FROM till_session WHERE id = :id")
    suspend fun session(id: String): TillSessionEntity?

    @Query("SELECT * FROM till_session WHERE station_id = :stationId AND closed_at IS NULL ORDER BY opened_at DESC LIMIT 1")
    suspend fun openSession(stationId: String): TillSessionEntity?

    @Query("SELECT * FROM till_session WHERE account_id = :accountId ORDER BY opened_at DESC")
    suspend fun sessions(accountId: String): List<TillSessionEntity>

    @Upsert
    suspend fun upsertSession(session: TillSessionEntity)

    /**
     * Counts are insert-only. A second count with the same id fails with a constraint error
     * instead of replacing the first.
     */
    @Insert
    suspend fun insertCount(count: TillCountEntity)

    @Query("SELECT * FROM till_movement WHERE session_id = :sessionId ORDER BY created_at")
    suspend fun movements(sessionId: String): List<TillMovementEntity>

    /**
     * The range is half-open, so a movement stamped exactly at `to` falls into the next window.
     */
    @Query("SELECT * FROM till_movement WHERE account_id = :accountId AND created_at >= :from AND created_at < :to ORDER BY created_at")
    suspend fun movementsBetween(accountId: String, from: Long, to: Long): List<TillMovementEntity>

    @Insert
    suspend fun insertMovement(movement: TillMovementEntity)

    /** The session's movements still waiting in the pending changes. */
    @Query(
        "SELECT COUNT(*) FROM pending_change WHERE table_name = 'till_movement' " +
            "AND row_id IN (SELECT id FROM till_movement WHERE session_id = :sessionId)"
    )
    /**
     * Each queued change counts separately, so two queued changes for one movement give 2. A
     * result of 0 means none of the session's movements are waiting to upload.
     */
    suspend fun pendingMovements(sessionId: String): Int
}
