/*
 * Holds the shipment screen's state, where printing starts out false.
 */
package com.dortano.compose.screens.shipment

data class ShipmentUiState(
    val printing: Boolean = false
)
