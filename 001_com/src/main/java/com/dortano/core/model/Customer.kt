package com.dortano.core.model

import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/** A person (driver or vendor) the yard deals with, as their driver's license gives them. */
data class Customer(
    val id: CustomerId,
    val accountId: AccountId,
    val familyName: String?,
    val givenNames: String?,
    val licenseNumber: String?,
    val licenseExpiry: LocalDate?,
    val dateOfBirth: LocalDate?,
    val address: Address,
    val phoneNumber: String?,
    val email: String?,
    val banned: Boolean,
    val priceListId: PriceListId?,
    val companyName: String?,
    val accountNumber: String?,
    val taxId: String?,
    val createdAt: Instant,
    val licenseFront: Picture?,
    val licenseBack: Picture?,
) {
    /** Given names then family name; the company name when both are missing. */
    val name: String?
        get() = listOfNotNull(givenNames, familyName).joinToString(" ").ifBlank { companyName }

    /** The picture that stands for the customer: the front of their license. */
    val picture: Picture? get() = licenseFront

    val key: String get() = id.toString()
}
