/*
 * Actions a user may be allowed; Profile.hasPermission checks whether one is in the user's set.
 */
package com.dortano.core.model

enum class Permission {
    CREATE_ITEM,
    CREATE_PAYMENT,
    SET_PRICE,
    MANAGE_TILL_STATIONS,
    EDIT_ACCOUNT,
    EDIT_USERS,
    EDIT_LOCATIONS,
    EDIT_COMMODITIES,
    EDIT_CATEGORIES,
    EDIT_QUICK_WORDS,
}
