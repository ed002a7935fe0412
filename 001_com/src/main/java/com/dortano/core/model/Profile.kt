package com.dortano.core.model

/** A user of the account as the screens see them, with what their roles allow. */
data class Profile(
    val id: UserId,
    val name: String,
    val permissions: Set<Permission>,
) {
    fun hasPermission(permission: Permission): Boolean = permission in permissions
}
