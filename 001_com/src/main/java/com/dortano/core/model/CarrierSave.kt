/*
 * A carrier's fields as saved, with the address spread over separate nullable fields instead of an
 * Address.
 */
package com.dortano.core.model

data class CarrierSave(
    val id: CarrierId,
    val accountId: AccountId,
    val name: String,
    val accountNumber: String?,
    val taxId: String?,
    val phoneNumber: String?,
    val email: String?,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
)
