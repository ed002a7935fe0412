package com.dortano.compose

import androidx.navigation3.runtime.defaultContentKey
import com.dortano.compose.navigation.Route

/**
 * Content key for Route.PackageEdit entries, delegating to defaultContentKey.
 */
object PackageEditKeyProvider : (Route.PackageEdit) -> Any {
    /**
     * The returned key decides which retained content state a PackageEdit entry reuses.
     */
    override fun invoke(route: Route.PackageEdit): Any = defaultContentKey(route)
}
