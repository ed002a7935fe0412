/*
 * Lists the two destinations a screen can request: a package or a shipment, each identified by its
 * id.
 */
package com.dortano.compose.screens.inventory

import com.dortano.core.model.PackageId
import com.dortano.core.model.ShipmentId

sealed interface NavigationTarget {
    data class NavigateToPackage(val packageId: PackageId) : NavigationTarget
    data class NavigateToShipment(val shipmentId: ShipmentId) : NavigationTarget
}
