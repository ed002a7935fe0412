/*
 * Holds the vehicle edit screen's state: load and not-found flags, optional picture and vehicle
 * state, and the saved vehicle id.
 */
package com.dortano.compose.screens.vehicleedit

import com.dortano.core.model.Picture
import com.dortano.core.model.VehicleId

data class VehicleEditUiState(
    val loaded: Boolean = false,
    val notFound: Boolean = false,
    val picture: Picture? = null,
    val vehicleState: VehicleState? = null,
    val savedVehicleId: VehicleId? = null
)
