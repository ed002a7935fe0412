package com.dortano.compose.screens.customerlist

import androidx.lifecycle.ViewModel
import com.dortano.core.data.VehicleRepository
import com.dortano.core.model.CustomerId
import com.dortano.core.model.Vehicle
import kotlinx.coroutines.flow.Flow

class CustomerListViewModel(
    vehicleRepository: VehicleRepository,
    private val customerIds: List<CustomerId>
) : ViewModel() {
    val items : Flow<List<Vehicle>> = vehicleRepository.observeVehicles(customerIds)

    /**
     * Factory supplies the customer ids per instance; items observes only that list, which is
     * fixed at construction.
     */
    interface Factory {
        fun create(customerIds: List<CustomerId>) : CustomerListViewModel
    }
}
