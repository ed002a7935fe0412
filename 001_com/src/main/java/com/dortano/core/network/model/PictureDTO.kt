/*
 * Serializable picture record linking a key and filename to an account and an entity path, with a
 * modification time.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Annotated properties use snake_case keys such as entity_id; key and filename keep their own
 * names.
 */
@Serializable
data class PictureDTO(
    @SerialName("account_id") val accountId: AccountId,
    val key: String,
    @SerialName("entity_id") val entityId: Uuid,
    @SerialName("entity_path") val entityPath: String,
    val filename: String,
    @SerialName("modified_at") val modifiedAt: Instant,
)
