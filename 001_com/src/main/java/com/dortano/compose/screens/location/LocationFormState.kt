/*
 * Holds the text fields of a location form together with an optional default price list id, which
 * may be null.
 */
package com.dortano.compose.screens.location

import com.dortano.core.model.price.PriceListId

data class LocationFormState(
    val name: String,
    val address1: String,
    val address2: String,
    val town: String,
    val region: String,
    val postcode: String,
    val country: String,
    val phoneNumber: String,
    val email: String,
    val defaultPriceListId: PriceListId?,
)
