/*
 * Describes the JSON shape of a quick word record for kotlinx.serialization, mapping snake_case
 * keys onto camelCase properties.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWordId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id, rank and value use their property names as keys; the two colour fields can take JSON null,
 * while every other field must be non-null.
 */
@Serializable
data class QuickWordDTO(
    val id: QuickWordId,

    @SerialName("account_id")
    val accountId: AccountId,

    @SerialName("location_id")
    val locationId: LocationId,

    val rank: String,
    val value: String,

    @SerialName("modified_at")
    val modifiedAt: Instant,

    @SerialName("text_color")
    val textColor: String?,

    @SerialName("background_color")
    val backgroundColor: String?,
)
