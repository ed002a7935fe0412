package com.dortano.compose.screens.locationlist

import androidx.lifecycle.ViewModel
import com.dortano.core.data.LocationRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Location
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.Flow

@Inject
class LocationListViewModel(
    repository: LocationRepository,
    private val accountId: AccountId,
) :
    ViewModel() {
    /**
     * Built once per view model, so every call returns the same flow and recomposition doesn't
     * restart collection.
     */
    private val locations: Flow<List<Location>> = repository.locationsFor(accountId.value)

    fun getLocations() = locations
}
