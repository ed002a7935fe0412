package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Content key for Route.PackageSelect entries, delegating to defaultContentKey.
 */
object PackageSelectKeyProvider : (Route.PackageSelect) -> Any {
    /**
     * The returned key decides which retained content state a PackageSelect entry reuses.
     */
    override fun invoke(route: Route.PackageSelect): Any = defaultContentKey(route)
}
