/*
 * Holds one price list as a kotlinx.serialization record, mapping snake_case wire keys to Kotlin
 * properties, with a nullable deletedAt timestamp.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PriceListDTO(
    val id: PriceListId,
    @SerialName("account_id")
    val accountId: AccountId,
    val name: String,
    @SerialName("modified_at")
    val modifiedAt: Instant,
    @SerialName("deleted_at")
    val deletedAt: Instant?,
    @SerialName("is_default")
    val isDefault: Boolean
)
