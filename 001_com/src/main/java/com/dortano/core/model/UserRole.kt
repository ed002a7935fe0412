package com.dortano.core.model

/**
 * A user's role, stored as user_role.role_id. Admins (like the account's owner) change the business
 * setup; Admins and Managers also set prices and set up till stations; everyone weighs and pays.
 */
enum class UserRole(val roleId: String, val permissions: Set<Permission>) {
    ADMIN("admin", Permission.entries.toSet()),
    MANAGER(
        "manager",
        setOf(Permission.CREATE_ITEM, Permission.CREATE_PAYMENT, Permission.SET_PRICE, Permission.MANAGE_TILL_STATIONS),
    ),
    CASHIER("cashier", setOf(Permission.CREATE_ITEM, Permission.CREATE_PAYMENT)),
    ;

    companion object {
        fun fromRoleId(roleId: String): UserRole? = entries.firstOrNull { it.roleId == roleId }
    }
}
