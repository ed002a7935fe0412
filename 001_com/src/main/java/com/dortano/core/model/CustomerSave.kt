/*
 * A customer's fields as saved. The address is spread over separate fields, and the license
 * pictures and derived name that Customer carries are absent, while createdAt is kept.
 */
package com.dortano.core.model

import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

data class CustomerSave(
    val id: CustomerId,
    val accountId: AccountId,
    val familyName: String?,
    val givenNames: String?,
    val licenseNumber: String?,
    val licenseExpiry: LocalDate?,
    val dateOfBirth: LocalDate?,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val phoneNumber: String?,
    val email: String?,
    val banned: Boolean,
    val priceListId: PriceListId?,
    val companyName: String?,
    val accountNumber: String?,
    val taxId: String?,
    val createdAt: Instant,
)
