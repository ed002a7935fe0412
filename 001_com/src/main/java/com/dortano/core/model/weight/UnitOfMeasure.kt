package com.dortano.core.model.weight

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The unit a commodity is weighed (or counted) in. */
@Serializable
enum class UnitOfMeasure(val abbreviation: String) {
    @SerialName("pound") POUND("lb"),
    @SerialName("kilogram") KILOGRAM("kg"),
    @SerialName("count") COUNT("ea"),
}
