/*
 * Screen events; the only kind is navigating to a package by id.
 */
package com.dortano.compose.screens.commodityinventory

import com.dortano.core.model.PackageId

sealed interface InventoryEvent {
    data class NavigateToPackage(val packageId: PackageId) : InventoryEvent
}
