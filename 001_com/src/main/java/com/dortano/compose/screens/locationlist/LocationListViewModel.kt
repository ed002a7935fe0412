/*
 * Exposes the repository's locations for the injected account as a flow that is created once at
 * construction.
 */
package com.dortano.compose.screens.locationlist

import androidx.lifecycle.ViewModel
import com.dortano.compose.app.SessionScope
import com.dortano.core.data.LocationRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Location
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metro.Inject
import dev.zacsweers.metrox.viewmodel.ViewModelKey
import kotlinx.coroutines.flow.Flow

@Inject
@ViewModelKey(LocationListViewModel::class)
@ContributesIntoMap(SessionScope::class)
class LocationListViewModel(
    repository: LocationRepository,
    private val accountId: AccountId,
) :
    ViewModel() {
    /**
     * Because it is built here, every getLocations call, including calls on recomposition, returns
     * this same instance.
     */
    private val locations: Flow<List<Location>> = repository.locationsFor(accountId.value)

    fun getLocations() = locations
}
