package com.dortano.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The status of a shipment (its bill of lading). */
@Serializable
enum class ShipmentStatus {
    @SerialName("draft") DRAFT,
    @SerialName("in_transit") IN_TRANSIT,
    @SerialName("delivered") DELIVERED,
    @SerialName("completed") COMPLETED,
    @SerialName("cancelled") CANCELLED,
    @SerialName("lost") LOST,
}
