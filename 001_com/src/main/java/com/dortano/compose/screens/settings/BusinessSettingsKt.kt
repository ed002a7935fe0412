/*
 * Builds the ordered list of settings sections a profile may open, adding each section only when
 * the profile holds its permission. The list order follows the order of the add calls.
 */
package com.dortano.compose.screens.settings

import com.dortano.core.model.Permission
import com.dortano.core.model.Profile

fun buildBusinessSettings(
    self: Profile?,
    isPHA: Boolean,
): List<BusinessSetting> =
    buildList {
        if (self.hasPermission(Permission.EDIT_ACCOUNT)) add(BusinessSetting.ACCOUNT)
        // Exactly one of USERS or MY_PROFILE is always added, so the list is never empty.
        add(
            if (self.hasPermission(Permission.EDIT_USERS)) {
                BusinessSetting.USERS
            } else {
                BusinessSetting.MY_PROFILE
            },
        )
        if (self.hasPermission(Permission.EDIT_LOCATIONS)) add(BusinessSetting.LOCATIONS)
        if (self.hasPermission(Permission.EDIT_COMMODITIES)) add(BusinessSetting.COMMODITIES)
        if (self.hasPermission(Permission.EDIT_CATEGORIES)) add(BusinessSetting.CATEGORIES)
        if (self.hasPermission(Permission.EDIT_QUICK_WORDS)) add(BusinessSetting.QUICK_WORDS)
        // Till stations need both the isPHA flag and the permission.
        if (isPHA && self.hasPermission(Permission.MANAGE_TILL_STATIONS)) add(BusinessSetting.TILL_STATIONS)
    }

/**
 * A null profile counts as having no permission, so with no profile the list is only MY_PROFILE.
 */
private fun Profile?.hasPermission(permission: Permission): Boolean = this?.hasPermission(permission) == true
