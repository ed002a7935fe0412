/*
 * Screen state for user settings, whose defaults mean loading, no user loaded and both editing
 * flags off.
 */
package com.dortano.compose.screens.usersettings

import com.dortano.core.model.Picture

data class UserSettingsUiState(
    val userState: UserState? = null,
    val loading: Boolean = true,
    val signature: Picture? = null,
    val isReady: Boolean = true,
    val canEditFields: Boolean = false,
    val canEditRoles: Boolean = false,
)
