/*
 * Exposes one account, the user's profile, the account's locations and the saved location choice
 * as StateFlows for the UI, and writes the chosen location back to the preferences. Each flow is
 * shared in viewModelScope, runs only while collected, and keeps running for five seconds after
 * the last collector leaves. ensureLocationSelected replaces a missing or stale saved choice using
 * a given list of locations. The nested factory builds the view model from providers, resolving
 * each provider on every call.
 */
package com.dortano.compose

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.LocationRepository
import com.dortano.core.model.Account
import com.dortano.core.model.AccountId
import com.dortano.core.model.Location
import com.dortano.core.model.LocationId
import com.dortano.core.model.Profile
import com.dortano.core.model.UserId
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.Provider
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@Inject
class AccountViewModel(
    private val accountId: AccountId,
    userId: UserId,
    accountRepository: AccountRepository,
    accessChecker: AccessChecker,
    locationRepository: LocationRepository,
    val locationStore: PreferenceManager,
) : ViewModel() {

    /**
     * Holds null until the repository flow first emits; WhileSubscribed(5000) keeps the upstream
     * alive for 5 s after the last collector stops, so a brief gap in collection does not restart
     * it.
     */
    val account: StateFlow<Account?> = accountRepository.getAccount(accountId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Shared the same way as account; null until the first profile arrives.
     */
    val summary: StateFlow<Profile?> = accessChecker.getProfile(userId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // All locations in the account.
    val locations: StateFlow<List<Location>> =
        locationRepository.getLocations(accountId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // The currently selected location, as stored in the preferences.
    val selectedLocation: StateFlow<LocationId?> =
        locationStore.getSelectedLocation()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Returns at once, and selectedLocation shows the new value only after the preference flow
     * emits it.
     */
    fun selectLocation(locationId: LocationId) {
        // The write runs in viewModelScope, so it is cancelled if the view model is cleared first.
        viewModelScope.launch { locationStore.setSelectedLocation(locationId) }
    }

    // If no location is selected, or the saved selection isn't one of the
    // given locations, select the first location.
    suspend fun ensureLocationSelected(locations: List<Location>) {
        // With no locations there is nothing to choose from, so any saved choice is kept, even a
        // stale one.
        if (locations.isEmpty()) return
        // Reads the preference flow directly instead of selectedLocation, whose value is null
        // until its upstream emits and would force a needless reselection.
        val current = locationStore.getSelectedLocation().first()
        // Example: with locations [A, B] and B saved, the method returns here; with C saved, it
        // goes on.
        if (current != null && locations.any { it.id == current }) return
        // Warns only when a saved choice is no longer in the list; a first selection logs nothing.
        if (current != null) {
            Logger.w { "Selected location $current isn't in account $accountId; selecting ${locations.first().id}" }
        }
        // Example: with [A, B] and C or nothing saved, this stores A.
        locationStore.setSelectedLocation(locations.first().id)
    }

    /**
     * Holds one provider per constructor parameter; the private constructor leaves create as the
     * only way to build it.
     */
    class AccountViewModelFactory private constructor(
        private val accountIdProvider: Provider<AccountId>,
        private val userIdProvider: Provider<UserId>,
        private val accountDataProvider: Provider<AccountRepository>,
        private val userProvider: Provider<AccessChecker>,
        private val locationsProvider: Provider<LocationRepository>,
        private val locationStoreProvider: Provider<PreferenceManager>,
    ) : dev.zacsweers.metro.internal.Factory<AccountViewModel> {

        /**
         * Calls every provider again, so each invocation returns a new AccountViewModel.
         */
        override operator fun invoke(): AccountViewModel {
            return AccountViewModel(
                accountId = accountIdProvider(),
                userId = userIdProvider(),
                accountRepository = accountDataProvider(),
                accessChecker = userProvider(),
                locationRepository = locationsProvider(),
                locationStore = locationStoreProvider(),
            )
        }

        companion object {
            @JvmStatic
            fun create(
                accountIdProvider: Provider<AccountId>,
                userIdProvider: Provider<UserId>,
                accountDataProvider: Provider<AccountRepository>,
                userProvider: Provider<AccessChecker>,
                locationsProvider: Provider<LocationRepository>,
                locationStoreProvider: Provider<PreferenceManager>,
            ): AccountViewModelFactory {
                return AccountViewModelFactory(
                    accountIdProvider = accountIdProvider,
                    userIdProvider = userIdProvider,
                    accountDataProvider = accountDataProvider,
                    userProvider = userProvider,
                    locationsProvider = locationsProvider,
                    locationStoreProvider = locationStoreProvider,
                )
            }

            /**
             * Builds the view model directly from ready values, without any providers.
             */
            @JvmStatic
            fun newInstance(
                accountId: AccountId,
                userId: UserId,
                accountRepository: AccountRepository,
                accessChecker: AccessChecker,
                locationRepository: LocationRepository,
                locationStore: PreferenceManager,
            ): AccountViewModel {
                return AccountViewModel(
                    accountId = accountId,
                    userId = userId,
                    accountRepository = accountRepository,
                    accessChecker = accessChecker,
                    locationRepository = locationRepository,
                    locationStore = locationStore,
                )
            }
        }
    }
}
