package com.dortano.compose.session

import com.dortano.core.model.AccountId
import com.dortano.core.model.AccountStatus
import com.dortano.core.model.UserId
import kotlinx.serialization.Serializable

/**
 * A user enrolled on this device (one entry of enrolled_users.json): the account they belong to,
 * their card and PIN, and the tokens of their last session.
 */
@Serializable
data class EnrolledUser(
    val supabaseUserId: UserId,
    val accountId: AccountId,
    val id: String = supabaseUserId.toString(),
    val email: String,
    val username: String = email,
    val nfcCardUid: String? = null,
    val pin: String? = null,
    val pinHash: String? = null,
    val pinResetRequired: Boolean = false,
    val firstName: String? = null,
    val lastName: String? = null,
    val joinedAt: Long? = null,
    val isAdmin: Boolean = false,
    val roleFetchedAt: Long = 0L,
    val accountStatus: AccountStatus? = null,
    val accessToken: String = "",
    val refreshToken: String = "",
    val accessTokenExpiresAt: Long = 0L,
) {
    val displayName: String get() = listOfNotNull(firstName, lastName).joinToString(" ").ifBlank { username }

    val hasPin: Boolean get() = pin != null || pinHash != null
}
