/*
 * Backs a screen that edits an existing location or creates a new one, keeping everything the
 * screen shows in one state flow. On creation two coroutines run side by side: one watches the
 * user's EDIT_LOCATIONS permission, the other loads the location, or builds a blank one, and
 * stores the result of profileRepository.getLocations as priceLists. saveLocation checks the form
 * name, builds a LocationSave and sends it to the repository, then either shows a message or sets
 * navigateBack. The busy flag is raised before validation and lowered on each return path, so
 * saves cannot overlap.
 */
package com.dortano.compose.screens.location

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.location_name_required
import com.dortano.compose.generated.resources.location_name_too_long
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.textMessage
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.LocationRepository
import com.dortano.core.data.ProfileRepository
import com.dortano.core.data.watch
import com.dortano.core.model.AccountId
import com.dortano.core.model.Address
import com.dortano.core.model.Location
import com.dortano.core.model.LocationSave
import com.dortano.core.model.Permission
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metro.ContributesIntoMap
import com.dortano.compose.app.SessionScope
import com.dortano.core.model.LocationId
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@AssistedInject
public class LocationEditViewModel(
    private val locationRepository: LocationRepository,
    private val profileRepository: ProfileRepository,
    accessRepository: AccessChecker,
    private val messages: MessageSink,
    private val accountId: AccountId,
    userId: UserId,
    @Assisted private val locationId: Uuid
) : ViewModel() {

    /**
     * All writes go through update, which retries on conflict, so the coroutines below cannot
     * overwrite each other's changes.
     */
    internal val mutableState: MutableStateFlow<LocationUiState> = MutableStateFlow(LocationUiState())
    public val state: StateFlow<LocationUiState> = mutableState.asStateFlow()

    init {
        // This collection lasts as long as viewModelScope and is not ordered against the load
        // below, so the permission and the location may arrive in either order.
        viewModelScope.launch {
            accessRepository.watch(userId, Permission.EDIT_LOCATIONS)
                .collect(BusyStateCollector(this@LocationEditViewModel))
        }

        viewModelScope.launch {
            val priceList = profileRepository.getLocations(accountId)
            // A location not stored yet is a new one, opened from the list's add button.
            val location: Location = locationRepository.findLocation(locationId)
                ?: Location(LocationId(locationId), accountId, "", Address(null, null, null, null, null, null), null, null, null, Clock.System.now(), null)
            mutableState.update { state ->
                state.copy(
                    location = location,
                    priceLists = priceList
                )
            }
        }
    }

    public fun saveLocation(form: LocationFormState) {
        // Returns with no message when a save is running, editing is not allowed, or the location
        // has not loaded yet.
        if (state.value.busy || !state.value.canEdit || state.value.location == null) return

        // Set before launch, so a second call made before the coroutine starts is already refused
        // by the check above.
        mutableState.update { it.copy(busy = true) }

        viewModelScope.launch {
            if (form.name.isBlank()) {
                mutableState.update { it.copy(busy = false, nameError = Res.string.location_name_required) }
                return@launch
            }

            // Counts UTF-16 characters: a name of 100 passes, 101 fails.
            if (form.name.length > 100) {
                mutableState.update { it.copy(busy = false, nameError = Res.string.location_name_too_long) }
                return@launch
            }

            // Runs only once the name is valid, removing an error left by an earlier attempt.
            clearError()

            // Fields that are empty or only whitespace become null, for example "  " as town. The
            // name is kept as typed and is not trimmed.
            val save: LocationSave = LocationSave(
                id = LocationId(locationId),
                accountId = accountId,
                name = form.name,
                address1 = form.address1.ifBlank { null },
                address2 = form.address2.ifBlank { null },
                town = form.town.ifBlank { null },
                region = form.region.ifBlank { null },
                postcode = form.postcode.ifBlank { null },
                country = form.country.ifBlank { null },
                phoneNumber = form.phoneNumber.ifBlank { null },
                email = form.email.ifBlank { null },
                defaultPriceListId = form.defaultPriceListId
            )
            // The two error cases show a message and keep the screen open for a retry. Only
            // Success asks the UI to leave.
            when (val result: SaveResult<*> = locationRepository.save(save)) {
                is SaveResult.NetworkError -> messages.show(textMessage("Network error while saving location"))
                is SaveResult.ServerError -> messages.show(textMessage("Server error while saving location: ${result.message}"))
                is SaveResult.Success -> mutableState.update { it.copy(navigateBack = true) }
            }
            // Runs after either outcome, so a failed save can be tried again.
            mutableState.update { it.copy(busy = false) }
        }
    }

    public fun clearError() {
        // Changes only nameError and leaves busy and the other fields as they are.
        mutableState.update { it.copy(nameError = null) }
    }

    @AssistedFactory
    @ManualViewModelAssistedFactoryKey(Factory::class)
    @ContributesIntoMap(SessionScope::class)
    public interface Factory : ManualViewModelAssistedFactory {
        public fun create(locationId: Uuid): LocationEditViewModel
    }
}
