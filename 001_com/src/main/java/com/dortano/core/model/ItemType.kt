package com.dortano.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A ticket line: a weighed commodity, or the adjustment that rounds the ticket's total. */
@Serializable
enum class ItemType {
    @SerialName("commodity") COMMODITY,
    @SerialName("rounding_adjustment") ROUNDING_ADJUSTMENT,
}
