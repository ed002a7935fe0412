package com.dortano.core.model

import kotlinx.datetime.LocalDate

/** A shipment's changeable fields, as its screen saves them. */
data class ShipmentSave(
    val id: ShipmentId,
    val accountId: AccountId,
    val shippingDate: LocalDate?,
    val dueDate: LocalDate?,
    val carrierId: CarrierId?,
    val buyerId: BuyerId?,
    val status: ShipmentStatus,
    val description: String?,
    val sealNumber: String?,
)
