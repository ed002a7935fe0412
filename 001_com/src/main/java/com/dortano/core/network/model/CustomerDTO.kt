/*
 * Holds one customer record as a kotlinx.serialization data class, with each property bound to a
 * key in the serialized form.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.price.PriceListId
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Properties marked with SerialName use the snake_case key given; the others use the property name
 * as their key. No property has a default, so with default settings every key must be present when
 * decoding, even for nullable properties, which accept an explicit null. The fields id, accountId,
 * banned, createdAt and modifiedAt are not nullable and must hold a value.
 */
@Serializable
data class CustomerDTO(
    val id: CustomerId,
    @SerialName("account_id")
    val accountId: AccountId,
    @SerialName("family_name")
    val familyName: String?,
    @SerialName("given_names")
    val givenNames: String?,
    @SerialName("license_number")
    val licenseNumber: String?,
    @SerialName("license_exp_date")
    val licenseExpDate: LocalDate?,
    @SerialName("date_of_birth")
    val dateOfBirth: LocalDate?,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    @SerialName("phone_number")
    val phoneNumber: String?,
    val email: String?,
    val banned: Boolean,
    @SerialName("price_list_id")
    val priceListId: PriceListId?,
    @SerialName("company_name")
    val companyName: String?,
    @SerialName("account_number")
    val accountNumber: String?,
    @SerialName("tax_id")
    val taxId: String?,
    @SerialName("created_at")
    val createdAt: Instant,
    @SerialName("deleted_at")
    val deletedAt: Instant?,
    @SerialName("modified_at")
    val modifiedAt: Instant,
)
