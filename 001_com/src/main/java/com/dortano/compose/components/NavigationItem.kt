/*
 * Describes one navigation destination: filled and outline icons, a title resource, a target
 * route, and flags that default to important with no sales, admin or cash-drawer requirement.
 */
package com.dortano.compose.components

import com.dortano.compose.navigation.Route
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

internal data class NavigationItem(
    val activeIcon: DrawableResource,
    val inactiveIcon: DrawableResource,
    val titleRes: StringResource,
    val action: Route,
    val important: Boolean = true,
    val requiresSales: Boolean = false,
    val requiresAdmin: Boolean = false,
    val requiresCashDrawer: Boolean = false
)
