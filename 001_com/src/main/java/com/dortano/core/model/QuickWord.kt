package com.dortano.core.model

/** A word offered for ticket descriptions at a location, in the order of [orderKey]. */
data class QuickWord(
    val id: QuickWordId,
    val locationId: LocationId,
    val orderKey: String,
    val text: String,
    val textColor: String?,
    val backgroundColor: String?,
)
