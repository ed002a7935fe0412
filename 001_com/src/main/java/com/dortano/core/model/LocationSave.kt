/*
 * A location's editable fields as saved, with the address spread over separate nullable fields.
 */
package com.dortano.core.model

import com.dortano.core.model.price.PriceListId

data class LocationSave(
    val id: LocationId,
    val accountId: AccountId,
    val name: String,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phoneNumber: String?,
    val email: String?,
    val defaultPriceListId: PriceListId?,
)
