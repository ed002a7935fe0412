package com.dortano.core.model

import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/** A shipment of packages to a buyer (its bill of lading), with its buyer and carrier. */
data class Shipment(
    val id: ShipmentId,
    val accountId: AccountId,
    val createdAt: Instant,
    val modifiedAt: Instant,
    val date: LocalDate?,
    val dueDate: LocalDate?,
    val carrier: Carrier?,
    val buyer: Buyer?,
    val status: ShipmentStatus,
    val description: String?,
    val sealNumber: String?,
    /** The packages on the shipment, oldest first. */
    val packages: List<ShipmentPackage>? = null,
) {
    /** The short reference shown for the shipment: the first block of its id. */
    val number: String get() = id.toString().substringBefore('-').uppercase()

    val key: String get() = id.toString()

    /** A status is set only on a dated shipment that is not cancelled. */
    fun canSetStatus(status: ShipmentStatus): Boolean = date != null && this.status != ShipmentStatus.CANCELLED
}
