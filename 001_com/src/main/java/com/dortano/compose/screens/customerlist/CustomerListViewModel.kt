/*
 * Exposes the vehicles belonging to a fixed list of customer ids as a flow taken from the
 * repository. The ids are supplied through the assisted factory when the view model is created, so
 * showing a different list needs a new instance.
 */
package com.dortano.compose.screens.customerlist

import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import androidx.lifecycle.ViewModel
import com.dortano.core.data.VehicleRepository
import com.dortano.core.model.CustomerId
import com.dortano.core.model.Vehicle
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlinx.coroutines.flow.Flow

@AssistedInject
class CustomerListViewModel(
    vehicleRepository: VehicleRepository,
    @Assisted private val customerIds: List<CustomerId>
) : ViewModel() {
    /**
     * This is built once at construction without `stateIn`, so each collector receives the
     * repository flow directly.
     */
    val items : Flow<List<Vehicle>> = vehicleRepository.observeVehicles(customerIds)

    @AssistedFactory
    interface Factory : ManualViewModelAssistedFactory {
        fun create(customerIds: List<CustomerId>) : CustomerListViewModel
    }
}
