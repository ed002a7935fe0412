package com.dortano.core.model.price

/** A place a price variable is used: a price list ([label]), a commodity on it ([detail]) and the tier ([extra]). */
data class PriceVariableSortKey(
    val label: String,
    val detail: String,
    val extra: String,
)
