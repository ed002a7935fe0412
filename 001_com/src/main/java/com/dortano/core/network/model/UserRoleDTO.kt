/*
 * Maps a JSON object with snake_case keys onto a user id, role id and deletion time through
 * kotlinx.serialization; deleted_at accepts null.
 */
package com.dortano.core.network.model

import com.dortano.core.model.UserId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserRoleDTO(
    @SerialName(value = "user_id") val userId: UserId,
    @SerialName(value = "role_id") val roleId: String,
    @SerialName(value = "deleted_at") val deletedAt: Instant?,
)
