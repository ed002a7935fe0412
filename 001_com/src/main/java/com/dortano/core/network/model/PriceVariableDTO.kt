/*
 * Carries one price variable record between JSON and Kotlin, mapping snake_case wire keys onto
 * camelCase properties.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.PriceVariableValueSerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceVariableId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so decoding fails if any key is missing; the current_value key
 * decodes into value through PriceVariableValueSerializer.
 */
@Serializable
data class PriceVariableDTO(
    val id: PriceVariableId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("variable_name") val name: String,
    @SerialName("current_value")
    @Serializable(with = PriceVariableValueSerializer::class)
    val value: PriceVariableValue,
    val description: String,
    @SerialName("effective_date") val effectiveDate: Instant,
    val deleted: Boolean,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
)
