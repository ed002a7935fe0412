/*
 * Backs the till-stations screen by exposing the account's stations, whether the user may manage
 * them, and which station this device uses by default, and by writing edits through the ticket
 * data source. The device id is loaded once at start into deviceId, and selectedStationId follows
 * it, switching to that device's payment settings once the id is known. Save and update first
 * check canManage, then persist the station. For the default choice they call setDefault or
 * clearDefault on the payment repository with the loaded device id.
 */
package com.dortano.compose.screens.tillstations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.core.common.value.Money
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.observe
import com.dortano.core.data.repository.PaymentRepository
import com.dortano.core.data.repository.TicketDataSource
import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.Permission
import com.dortano.core.model.UserId
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillStation
import com.dortano.core.model.till.TillStationId
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

@Inject
class TillStationsViewModel(
    private val ticketDataSource: TicketDataSource,
    private val paymentRepository: PaymentRepository,
    private val preferenceManager: PreferenceManager,
    accessChecker: AccessChecker,
    private val accountId: AccountId,
    private val userId: UserId
) : ViewModel() {

    /**
     * Starts eagerly with false, so every save or update call made before the access checker's
     * first emission is dropped.
     */
    val canManage: StateFlow<Boolean> = accessChecker
        .observe(userId, Permission.MANAGE_TILL_STATIONS)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Null until loadDeviceId returns; default-station changes are skipped while it is null.
     */
    private val deviceId = MutableStateFlow<DeviceId?>(null)

    private val currentDeviceId: StateFlow<DeviceId?> = deviceId.asStateFlow()

    init {
        viewModelScope.launch {
            deviceId.value = preferenceManager.loadDeviceId()
        }
    }

    /**
     * Upstream collection stops 5 s after the last subscriber leaves and restarts on the next one;
     * the empty list is shown until the first emission.
     */
    val stations: StateFlow<List<TillStation>> =
        ticketDataSource.observeStations(accountId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * transformLatest cancels the settings observation for a previous device id when a new one
     * arrives, and a missing settings record or receiver id yields null.
     */
    val selectedStationId: StateFlow<TillStationId?> =
        deviceId.transformLatest { id ->
            if (id == null) emit(null)
            else emitAll(
                paymentRepository.observeDeviceSettings(accountId, id.value).map { settings ->
                    settings?.receiverTillStationId?.let { TillStationId(it) }
                }
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun saveStation(
        id: Uuid,
        name: String,
        fundingMode: OwnershipMode,
        isAssociationOwned: Boolean,
        defaultPriceCents: Money,
        isSelected: Boolean
    ) {
        if (!canManage.value) return
        viewModelScope.launch {
            val saved = ticketDataSource.saveStation(
                userId = userId,
                accountId = accountId,
                id = id,
                name = name,
                fundingMode = fundingMode,
                isAssociationOwned = isAssociationOwned,
                defaultPriceCents = defaultPriceCents,
            )
            if (isSelected) {
                // Without a returned station or a loaded device id, the station stays saved but
                // the device default is not set.
                val station = saved.station ?: return@launch
                val did = deviceId.value ?: return@launch
                paymentRepository.setDefault(accountId, did.value, station.id.value)
            }
        }
    }

    fun updateStation(
        id: Uuid,
        name: String,
        fundingMode: OwnershipMode,
        isAssociationOwned: Boolean,
        defaultPriceCents: Money,
        isSelected: Boolean,
        isActive: Boolean
    ) {
        if (!canManage.value) return
        viewModelScope.launch {
            ticketDataSource.updateStation(
                userId = userId,
                id = id,
                name = name,
                fundingMode = fundingMode,
                isAssociationOwned = isAssociationOwned,
                defaultPriceCents = defaultPriceCents,
                isActive = isActive,
            )
            // Runs only after the update call returns, because both steps run in order inside the
            // same coroutine.
            setDefaultStation(id, isSelected)
        }
    }

    // Makes the station this device's default, or clears it if it was the default and no longer is.
    private suspend fun setDefaultStation(stationId: Uuid, isDefault: Boolean) {
        val did = deviceId.value ?: return
        val current = selectedStationId.value
        // Compares against the current default: with current A, station A and isDefault true does
        // nothing, station A with false clears it, and station B with false does nothing.
        if (isDefault && current?.value != stationId) {
            paymentRepository.setDefault(accountId, did.value, stationId)
        } else if (!isDefault && current?.value == stationId) {
            paymentRepository.clearDefault(accountId, did.value)
        }
    }
}
