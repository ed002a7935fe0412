package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Content key for Route.AccountSettings entries, delegating to defaultContentKey.
 */
object AccountSettingsKeyProvider : (Route.AccountSettings) -> Any {
    /**
     * The returned key decides which retained content state an AccountSettings entry reuses.
     */
    override fun invoke(route: Route.AccountSettings): Any = defaultContentKey(route)
}
