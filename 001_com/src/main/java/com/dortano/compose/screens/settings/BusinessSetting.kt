/*
 * Sections of business settings that a profile may be shown.
 */
package com.dortano.compose.screens.settings

enum class BusinessSetting {
    ACCOUNT,
    USERS,
    MY_PROFILE,
    LOCATIONS,
    COMMODITIES,
    CATEGORIES,
    QUICK_WORDS,
    TILL_STATIONS,
}
