/*
 * Holds the editable account fields and the assigned roles of one user.
 */
package com.dortano.compose.screens.usersettings

import com.dortano.core.model.UserRole

data class UserState(
    val email: String,
    val password: String,
    val name: String,
    val weighmasterLicense: String,
    val roles: Set<UserRole>,
)
