/*
 * Declares the Room tables behind customers and tickets. Vehicles point at their owner through
 * customer_id. Tickets point at a location, a customer, a vendor and a vehicle, and items,
 * payments and audits each point back at their ticket through ticket_id. Pictures are not tied to
 * one table: entity_path and entity_id name the row they belong to. Each of these lookup columns
 * has its own index, and the ticket table has a composite one.
 */
package com.dortano.core.data.local

import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

// Customers, vehicles, tickets and what hangs off a ticket, as the account's other rows are kept
// (AccountEntities.kt): wire column names, uuid strings, epoch milliseconds, whole cents,
// thousandths of a weight unit, ten-thousandths of a price; dates as ISO strings.

@Entity(tableName = "customer", indices = [Index("account_id")])
data class CustomerEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val family_name: String?,
    val given_names: String?,
    val license_number: String?,
    val license_exp_date: String?,
    val date_of_birth: String?,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phone_number: String?,
    val email: String?,
    val banned: Boolean,
    val price_list_id: String?,
    val company_name: String?,
    val account_number: String?,
    val tax_id: String?,
    val created_at: Long,
    val modified_at: Long,
    val deleted_at: Long?,
)

/**
 * The customer_id index serves lookups of one customer's vehicles. MergeCustomersUseCase moves
 * vehicles by rewriting this column alone. Unlike customer, this row has no created_at, only
 * modified_at and deleted_at.
 */
@Entity(tableName = "vehicle", indices = [Index("customer_id")])
data class VehicleEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val customer_id: String,
    val plate_number: String?,
    val plate_state: String?,
    val make: String?,
    val model: String?,
    val color: String?,
    val year: Int?,
    val vin: String?,
    val description: String?,
    val modified_at: Long,
    val deleted_at: Long?,
)

/**
 * The composite index leads with location_id, so it serves lookups by location alone or by
 * location and status together. customer_id and vendor_id can both hold a customer's id, and a
 * merge rewrites each one separately. There is no deleted_at column here.
 */
@Entity(tableName = "ticket", indices = [Index("location_id", "status"), Index("customer_id")])
data class TicketEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val location_id: String,
    val serial_number: Int?,
    val tentative_serial_number: Int?,
    val currency: String,
    val status: String,
    val description: String?,
    val customer_id: String?,
    val vehicle_id: String?,
    val vendor_id: String?,
    val price_list_id: String?,
    val created_at: Long,
    val modified_at: Long,
    val modified_by_user_id: String?,
    val active_device_id: String?,
    val till_station_id: String?,
)

/**
 * Weight, price and charge columns are nullable, so an item can be stored without them, while
 * amount and item_type must always be set. is_manual_price marks a price given by hand rather than
 * taken from the price list.
 */
@Entity(tableName = "ticket_item", indices = [Index("ticket_id"), Index("commodity_id")])
data class TicketItemEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val ticket_id: String,
    val commodity_id: String?,
    val created_at: Long,
    val created_by_user_id: String,
    val gross: Long?,
    val tare: Long?,
    val deduction: Long?,
    val contamination: String?,
    val price: Long?,
    val unit: String?,
    val charge: Long?,
    val notes: String?,
    val reconciled: String?,
    val modified_at: Long,
    val deleted_at: Long?,
    val is_manual_price: Boolean,
    val item_type: String,
    val amount: Long,
)

/**
 * A payment is never soft-deleted here; it is cancelled through the void flag. till_session_id is
 * nullable, so a payment can be stored with no till session behind it.
 */
@Entity(tableName = "payment", indices = [Index("ticket_id")])
data class PaymentEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val amount: Long,
    val created_at: Long,
    val created_by_user_id: String,
    val modified_at: Long,
    val ticket_id: String,
    val payment_type: String,
    val reference_number: String?,
    val void: Boolean,
    val till_session_id: String?,
)

/**
 * reason holds an AuditReason enum name, as ChangeItemPriceUseCase writes it. A new audit starts
 * with resolved false and no note.
 */
@Entity(tableName = "ticket_audit", indices = [Index("ticket_id")])
data class TicketAuditEntity(
    @PrimaryKey val id: String,
    val account_id: String,
    val ticket_id: String,
    val reason: String,
    val note: String?,
    val resolved: Boolean,
    val created_by_user_id: String,
    val created_at: Long,
)

/** A picture of an entity; [local_path] is the device's copy, until uploaded the only one. */
@Entity(tableName = "picture", indices = [Index("entity_id")])
data class PictureEntity(
    @PrimaryKey val key: String,
    val account_id: String,
    val entity_id: String,
    val entity_path: String,
    val filename: String,
    val modified_at: Long,
    val local_path: String?,
)
