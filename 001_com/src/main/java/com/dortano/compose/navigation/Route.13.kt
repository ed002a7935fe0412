package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.CustomerId
import com.dortano.core.model.VehicleId
import kotlinx.serialization.Serializable

// Serializable navigation destinations.
@Serializable
sealed class Route : NavKey {
    /**
     * Both ids are nullable, so this route can be created with either id or neither.
     */
    @Serializable
    data class VehicleEdit(val vehicleId: VehicleId?, val customerId: CustomerId?) : Route()

    @Serializable data class VehicleSelect(val customerIds: List<CustomerId>) : Route()

}
