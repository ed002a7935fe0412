/*
 * Defines the serializable shape of a category record, mapping the snake_case keys account_id,
 * text_color, background_color, modified_at and deleted_at to camelCase Kotlin properties.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The colors and deletedAt may be null, but modifiedAt must always hold a timestamp.
 */
@Serializable
internal data class CategoryDTO(
    val id: CategoryId,
    @SerialName("account_id")
    val accountId: AccountId,
    val name: String,
    @SerialName("text_color")
    val textColor: String?,
    @SerialName("background_color")
    val backgroundColor: String?,
    @SerialName("modified_at")
    val modifiedAt: Instant,
    @SerialName("deleted_at")
    val deletedAt: Instant?,
)
