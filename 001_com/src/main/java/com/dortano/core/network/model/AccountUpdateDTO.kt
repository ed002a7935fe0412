/*
 * Holds an account's address, contact, rounding, signature, leads and cash-drawer settings as a
 * kotlinx.serialization payload, mapping several Kotlin property names onto snake_case keys.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.AccountId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The roundingIncrement property is read and written under the rounding_interval key through
 * MoneySerializer. cashDrawerEnabled is the only property with a default, so decoding input that
 * lacks its key yields false instead of failing.
 */
@Serializable
data class AccountUpdateDTO(
    val id: AccountId,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    val name: String,
    @SerialName("phone_number")
    val phoneNumber: String?,
    val email: String?,
    @SerialName("rounding_interval")
    @Serializable(with = MoneySerializer::class)
    val roundingIncrement: Money?,
    @SerialName("signature_message")
    val signatureMessage: String?,
    @SerialName("leads_username")
    val leadsUsername: String?,
    @SerialName("leads_password")
    val leadsPassword: String?,
    @SerialName("leads_store_id")
    val leadsStoreId: Int?,
    @SerialName("leads_auto_submit")
    val leadsAutoSubmit: Boolean,
    @SerialName("cash_drawer_enabled")
    val cashDrawerEnabled: Boolean = false,
)
