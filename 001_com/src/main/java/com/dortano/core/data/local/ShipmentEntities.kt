/*
 * Room entities for buyers, carriers, shipments, packages, inventory reconciliations and the till
 * tables, with column names as on the wire. Rows link by uuid strings. A shipment points to a
 * buyer and a carrier, and a package points to its commodity, to its shipment through bol_id and
 * to the reconciliation that counted it through reconciled. Till sessions point to a station,
 * while counts and movements point to a session. The indices cover the id columns that the DAO
 * queries filter on.
 */
package com.dortano.core.data.local

import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

// Outbound goods and stock (buyers, carriers, shipments, packages, reconciliations) and the tills,
// kept as the account's other rows are (AccountEntities.kt).

@Entity(tableName = "buyer", indices = [Index("account_id")])
data class BuyerEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val name: String,
    val account_number: String?,
    val tax_id: String?,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phone_number: String?,
    val email: String?,
    val modified_at: Long,
)

/**
 * Has the same columns as BuyerEntity but lives in its own table, so buyer and carrier ids never
 * mix.
 */
@Entity(tableName = "carrier", indices = [Index("account_id")])
data class CarrierEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val name: String,
    val account_number: String?,
    val tax_id: String?,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phone_number: String?,
    val email: String?,
    val modified_at: Long,
)

/**
 * There is no deleted_at column, so shipments cannot be soft-deleted. shipping_date and due_date
 * are stored as text, unlike the epoch-millisecond instants.
 */
@Entity(tableName = "shipment", indices = [Index("account_id"), Index("buyer_id"), Index("carrier_id")])
data class ShipmentEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val created_at: Long,
    val modified_at: Long,
    val shipping_date: String?,
    val due_date: String?,
    val carrier_id: String?,
    val buyer_id: String?,
    val status: String,
    val description: String?,
    val seal_number: String?,
)

/**
 * bol_id is the shipment the package is on. reconciled stays null until ShipmentDao.markReconciled
 * stamps it, and deleted_at hides the package from every package read.
 */
@Entity(tableName = "package", indices = [Index("account_id"), Index("commodity_id"), Index("bol_id")])
data class PackageEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val commodity_id: String?,
    val created_at: Long,
    val created_by_user_id: String,
    val deleted_at: Long?,
    val gross: Long?,
    val modified_at: Long,
    val notes: String?,
    val package_type: String?,
    val tare: Long?,
    val reconciled: String?,
    val bol_id: String?,
    val unit_of_measure: String,
    val status: String,
)

/**
 * The DAO only inserts these rows, so they are never replaced. latestReconciliation picks the
 * newest one for a commodity by created_at.
 */
@Entity(tableName = "inventory_reconciliation", indices = [Index("commodity_id")])
data class InventoryReconciliationEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val created_at: Long,
    val created_by_user_id: String,
    val commodity_id: String,
    val amount: Long,
    val adjustment: Long,
    val notes: String?,
)

/**
 * low_balance_threshold is money in whole cents. A set deleted_at hides the station from
 * TillDao.stations but not from TillDao.station.
 */
@Entity(tableName = "till_station", indices = [Index("account_id")])
data class TillStationEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val location_id: String,
    val name: String,
    val ownership_mode: String,
    val opens_drawer: Boolean,
    val low_balance_threshold: Long,
    val is_active: Boolean,
    val created_at: Long,
    val modified_at: Long,
    val deleted_at: Long?,
)

/**
 * The table is indexed on device_id. TillDao.binding also filters on account_id and deleted_at, so
 * one device can hold a binding in each account.
 */
@Entity(tableName = "device_station_binding", indices = [Index("device_id")])
data class DeviceStationBindingEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val device_id: String,
    val station_id: String,
    val created_at: Long,
    val modified_at: Long,
    val deleted_at: Long?,
)

/**
 * A session is open while closed_at is null, and openSession returns the newest such row for a
 * station. closed_by, closing_actual, closing_expected and variance are nullable to cover that
 * open period.
 */
@Entity(tableName = "till_session", indices = [Index("station_id")])
data class TillSessionEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val station_id: String,
    val user_id: String?,
    val opened_by: String,
    val closed_by: String?,
    val opening_float: Long,
    val closing_actual: Long?,
    val closing_expected: Long?,
    val variance: Long?,
    val opened_at: Long,
    val closed_at: Long?,
    val note: String?,
    val modified_at: Long,
)

/**
 * total is in whole cents. The DAO only inserts counts, so a count is never edited in place.
 */
@Entity(tableName = "till_count", indices = [Index("session_id")])
data class TillCountEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val session_id: String,
    val kind: String,
    val denominations: String,
    val total: Long,
    val counted_by: String,
    val counted_at: Long,
)

/** Money into (positive) or out of (negative) a till session. */
@Entity(tableName = "till_movement", indices = [Index("session_id")])
data class TillMovementEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val session_id: String,
    val user_id: String,
    val type: String,
    val amount: Long,
    val ticket_id: String?,
    val note: String?,
    val created_at: Long,
    val modified_at: Long,
)
