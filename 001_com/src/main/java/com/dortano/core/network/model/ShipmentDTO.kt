/*
 * Describes one shipment as exchanged over the network: a serializable record whose snake_case
 * JSON keys map onto camelCase properties.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentStatus
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization by default requires every key in the input,
 * including nullable fields, which may hold null but not be absent; id, status and description use
 * their property names as keys.
 */
@Serializable
data class ShipmentDTO(
    val id: ShipmentId,
    @SerialName("account_id")
    val accountId: AccountId,

    @SerialName("created_at")
    val createdAt: Instant,
    @SerialName("modified_at")
    val modifiedAt: Instant,

    @SerialName("shipping_date")
    val shippingDate: LocalDate?,
    @SerialName("due_date")
    val dueDate: LocalDate?,

    @SerialName("carrier_id")
    val carrierId: CarrierId?,
    @SerialName("buyer_id")
    val buyerId: BuyerId?,

    val status: ShipmentStatus,
    val description: String?,
    @SerialName("seal_number")
    val sealNumber: String?,
)
