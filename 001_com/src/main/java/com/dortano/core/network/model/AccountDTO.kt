/*
 * Describes an account record as it is encoded to and decoded from serialized form with
 * kotlinx.serialization, covering address, contact, currency and unit settings, the owning user's
 * id and leads login details. SerialName maps several properties to snake_case keys, and the
 * rounding amount goes through MoneySerializer.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With default Json settings, every key must be present when decoding, except cash_drawer_enabled,
 * which becomes false when absent; nullable fields may carry null but not be omitted.
 */
@Serializable
data class AccountDTO(
    val id: AccountId,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    @SerialName("created_at") val createdAt: Instant,
    val name: String,
    @SerialName("phone_number") val phoneNumber: String?,
    val email: String?,
    val unit: UnitOfMeasure,
    // reference to owning user
    val owner: UserId,
    @SerialName("rounding_interval") @Serializable(with = MoneySerializer::class) val roundingIncrement: Money?,
    @SerialName("signature_message") val signatureMessage: String?,
    val currency: String,
    @SerialName("leads_username") val leadsUsername: String?,
    @SerialName("leads_password") val leadsPassword: String?,
    @SerialName("leads_store_id") val leadsStoreId: Int?,
    @SerialName("leads_auto_submit") val leadsAutoSubmit: Boolean,
    @SerialName("cash_drawer_enabled") val cashDrawerEnabled: Boolean = false,
)
