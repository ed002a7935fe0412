package com.dortano.core.model

/** A user of the account as the screens see them, with what their roles allow. */
data class Profile(
    val id: UserId,
    val name: String,
    val permissions: Set<Permission>,
    val email: String = "",
    val roles: Set<UserRole> = emptySet(),
) {
    val userId: UserId get() = id

    val key: String get() = id.toString()

    /** What the user signs in with. */
    val handle: String get() = email

    fun hasPermission(permission: Permission): Boolean = permission in permissions

    /** The user's roles as the user list names them; the account's owner is named its owner. */
    fun roleFor(account: Account): String =
        if (account.owner == id) "Owner" else roles.joinToString { role -> role.name.lowercase().replaceFirstChar { it.uppercase() } }
}
