/*
 * Carries one buyer record between the network layer and Kotlin code, with @SerialName mapping the
 * snake_case wire keys onto camelCase properties and typed ids wrapping the identifiers.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default Json settings every key must appear, though the
 * nullable ones may carry null.
 */
@Serializable
data class BuyerDTO(

    val id: BuyerId,

    @SerialName("account_id")
    val accountId: AccountId,

    val name: String,

    @SerialName("account_number")
    val accountNumber: String?,

    @SerialName("tax_id")
    val taxId: String?,

    val address1: String?,

    val address2: String?,

    val town: String?,

    val region: String?,

    val postcode: String?,

    val country: String?,

    @SerialName("phone_number")
    val phoneNumber: String?,

    val email: String?,

    @SerialName("modified_at")
    val modifiedAt: Instant
)
