package com.dortano.core.model.weight

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The quantity a price is given for: [multiplier] units of [unitOfMeasure] (a price per hundred
 * pounds is for 100 lb). The first entry of a unit of measure is the default for its commodities.
 */
@Serializable
enum class PricingUnit(val unitOfMeasure: UnitOfMeasure, val multiplier: Int, val abbreviation: String) {
    @SerialName("pound") POUND(UnitOfMeasure.POUND, 1, "lb"),
    @SerialName("hundredweight") HUNDREDWEIGHT(UnitOfMeasure.POUND, 100, "cwt"),
    @SerialName("net_ton") NET_TON(UnitOfMeasure.POUND, 2000, "NT"),
    @SerialName("gross_ton") GROSS_TON(UnitOfMeasure.POUND, 2240, "GT"),
    @SerialName("kilogram") KILOGRAM(UnitOfMeasure.KILOGRAM, 1, "kg"),
    @SerialName("tonne") TONNE(UnitOfMeasure.KILOGRAM, 1000, "t"),
    @SerialName("each") EACH(UnitOfMeasure.COUNT, 1, "ea"),
    ;

    /** The unit of measure the multiplier counts, e.g. "lb" in "per 100 lb". */
    val text: String get() = unitOfMeasure.abbreviation
}
