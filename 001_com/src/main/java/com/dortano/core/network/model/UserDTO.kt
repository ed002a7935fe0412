/*
 * Serializable user record that pairs typed identifiers with contact details, a modification
 * timestamp and a list of role DTOs.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys onto properties, for example user_role onto roles;
 * weighmasterLicense is the only field that may be null.
 */
@Serializable
data class UserDTO(
    val id: UserId,
    @SerialName("account_id") val accountId: AccountId,
    val email: String,
    val name: String,
    @SerialName("weighmaster_license") val weighmasterLicense: String?,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("user_role") val roles: List<UserRoleDTO>
)
