/*
 * Keeps the ticket list screen's state in one StateFlow and offers paged ticket lists for the
 * selected location. Separate collectors started in init feed it: offline, reachability,
 * connection, authentication, initial loading and scanned barcodes. Each collector writes only its
 * own field through update, so writes from different streams do not overwrite one another.
 * Navigation requests from barcode scans and ticket creation are stored as a navigationEvent in
 * that state and stay there until clearError resets them. Ticket creation reads the selected
 * location and runs in viewModelScope, and a flag blocks a second creation while one is running.
 */
package com.dortano.compose.screens.ticketlist

import com.dortano.compose.util.textMessage
import com.dortano.compose.util.resourceMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.LoadState
import androidx.paging.LoadStates
import androidx.paging.PagingData
import androidx.paging.cachedIn
import co.touchlab.kermit.Logger
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.no_location_selected
import com.dortano.compose.session.DeviceMode
import com.dortano.compose.session.SessionManager2
import com.dortano.compose.status.networkStatusOf
import com.dortano.compose.util.loadAccount
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarMessageDuration
import com.dortano.core.domain.service.DeviceSettings
import com.dortano.core.domain.service.TicketPager
import com.dortano.core.barcode.BarcodeReader
import com.dortano.core.barcode.BarcodeResult
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AccountRepository3
import com.dortano.core.data.AuthRepository
import com.dortano.core.data.ChangeRepository
import com.dortano.core.data.LocalSessionStore
import com.dortano.core.data.TicketRepository3
import com.dortano.core.model.AccountId
import com.dortano.core.model.ItemId
import com.dortano.core.model.LocationId
import com.dortano.core.model.NetworkStatus
import com.dortano.core.model.PackageId
import com.dortano.core.model.Profile
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The injector supplies every dependency, and accountId and userId stay fixed for the whole life
 * of the view model, so every query and creation uses the same account and user.
 */
@Inject
class TicketListViewModel(
    private val snackbarHost: MessageSink,
    private val ticketRepository: TicketRepository3,
    private val accountRepository: AccountRepository,
    accessChecker: AccessChecker,
    val barcodeScanner: BarcodeReader,
    private val deviceSettings: DeviceSettings,
    ticketPager: TicketPager,
    changeRepository: ChangeRepository,
    private val networkMonitor: LocalSessionStore,
    authRepository: AuthRepository,
    accountRepository3: AccountRepository3,
    private val locationRepository: PreferenceManager,
    sessionManager: SessionManager2,
    private val accountId: AccountId,
    private val userId: UserId,
) : ViewModel() {
    // single state holder
    private val _uiState = MutableStateFlow(
        TicketListUiState(
            networkStatus = NetworkStatus.DISCONNECTED,
            isAuthenticated = authRepository.isAuthenticatedFlow().value,
            isOffline = networkMonitor.offlineFlow().value,
        )
    )
    /**
     * This is a read-only view for the UI; all writes go through _uiState.update inside this
     * class.
     */
    val uiStateFlow: StateFlow<TicketListUiState> = _uiState.asStateFlow()
    val deviceMode: Flow<DeviceMode?> = sessionManager.deviceModeFlow()

    /**
     * This is shared eagerly so that value stays current even with no UI collector, because
     * createTicket reads it synchronously. Until the preference flow first emits it holds null, so
     * an early createTicket is refused as having no location.
     */
    private val selectedLocation: StateFlow<LocationId?> =
        locationRepository
            .selectedLocationFlow()
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Every load state is NotLoading with end of pagination reached, so a list bound to this shows
     * as finished and empty, not as loading.
     */
    internal val emptyTickets: Flow<PagingData<Ticket>> =
        flowOf(
            PagingData.empty(
                sourceLoadStates =
                    LoadStates(
                        refresh = LoadState.NotLoading(true),
                        prepend = LoadState.NotLoading(true),
                        append = LoadState.NotLoading(true),
                    ),
            )
        )

    // empty pages while no location is selected
    private fun pagerForLocation(pageFactory: (LocationId) -> Flow<PagingData<Ticket>>): Flow<PagingData<Ticket>> =
        selectedLocation
            .transformLatest { location ->
                if (location == null) {
                    // transformLatest cancels the previous inner collection on every location
                    // change, so pages for an old location stop arriving once the location becomes
                    // null or changes.
                    emitAll(emptyTickets)
                } else {
                    emitAll(pageFactory(location))
                }
            }.cachedIn(viewModelScope)

    /**
     * Each list calls pagerForLocation on its own and so gets its own cachedIn cache; all of them
     * ask for pages of 20.
     */
    val openTickets: Flow<PagingData<Ticket>> =
        pagerForLocation { location ->
            ticketRepository.pagedTickets(location.value, TicketStatus.OPEN, 20)
        }
    val heldTickets: Flow<PagingData<Ticket>> =
        pagerForLocation { location ->
            ticketRepository.pagedTickets(location.value, TicketStatus.HELD, 20)
        }
    val closedTickets: Flow<PagingData<Ticket>> =
        pagerForLocation { location ->
            ticketRepository.pagedTickets(location.value, TicketStatus.CLOSED, 20)
        }
    /**
     * Unlike the status-filtered lists, this one gets its pages from the TicketPager, not from the
     * ticket repository.
     */
    val allTickets: Flow<PagingData<Ticket>> = pagerForLocation { location -> ticketPager.pages(location.value, 20) }
    val ticketsByLocation: Flow<PagingData<Ticket>> =
        pagerForLocation { location ->
            ticketRepository.pagedTicketsByLocation(location.value, 20)
        }
    /**
     * The count and profile flows pass through unchanged and are not shared or cached here, so
     * each collector starts its own upstream collection.
     */
    val ticketCount: Flow<Int> = changeRepository.ticketCountFlow(userId)
    val summary: Flow<Profile> = accessChecker
        .profileFlow(userId)
    /**
     * Set before the creation coroutine starts and cleared when it ends, so repeated taps cannot
     * create duplicate tickets.
     */
    private var creatingTicket = false
    private val logger = Logger.withTag("TicketListViewModel")

    init {
        // update uiState on changes to connectivity or authentication
        networkMonitor.offlineFlow()
            .onEach { offline ->
                _uiState.update { it.copy(isOffline = offline) }
            }
            .launchIn(viewModelScope)
        // update network status from offline, reachability and connection state
        combine(
            networkMonitor.offlineFlow(),
            networkMonitor.reachableFlow(),
            accountRepository3.connectedFlow(),
            ::networkStatusOf,
        )
            .onEach { status ->
                _uiState.update { it.copy(networkStatus = status) }
            }
            .launchIn(viewModelScope)
        // The constructor seeds isAuthenticated and isOffline from the flows' current values, so
        // the first state is already right; these collectors keep the fields in step afterwards.
        authRepository.isAuthenticatedFlow()
            .onEach { isAuthenticated ->
                _uiState.update { it.copy(isAuthenticated = isAuthenticated) }
            }
            .launchIn(viewModelScope)
        accountRepository3.loadingFlow()
            .onEach { loading ->
                _uiState.update { it.copy(loadingInitialData = loading) }
            }
            .launchIn(viewModelScope)
        // A scan error becomes a snackbar message. A successful scan becomes a navigation event
        // for the matching id type, which replaces any event still pending in the state.
        barcodeScanner.barcodes()
            .onEach { result ->
                when (result) {
                    is BarcodeResult.BarcodeError ->
                        snackbarHost.show(textMessage("Barcode error: ${result.message}"))
                    is BarcodeResult.BarcodeSuccess -> {
                        // Any id type other than ticket, package or item is ignored and does not
                        // change the state.
                        when (val id = result.value) {
                            is TicketId -> {
                                _uiState.update {
                                    it.copy(navigationEvent = NavigationEvent.TicketEvent(id))
                                }
                            }

                            is PackageId -> {
                                _uiState.update {
                                    it.copy(navigationEvent = NavigationEvent.PackageEvent(id))
                                }
                            }

                            is ItemId -> {
                                _uiState.update {
                                    it.copy(navigationEvent = NavigationEvent.ItemEvent(id))
                                }
                            }

                            else -> {}
                        }
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * Does nothing while a creation is already running. With no selected location it logs a
     * warning and shows a long snackbar. Otherwise it creates the ticket and puts a TicketEvent
     * for the new id into the state.
     */
    fun createTicket() {
        if (creatingTicket) {
            return
        }
        // The location is read once, before the coroutine starts, so a location change during
        // creation does not affect the new ticket.
        val locationId = selectedLocation.value?.value
        if (locationId == null) {
            logger.w { "Create ticket ignored: no location selected for account $accountId" }
            snackbarHost.show(
                resourceMessage(
                    Res.string.no_location_selected,
                    duration = SnackbarMessageDuration.Long,
                ),
            )
            return
        }
        // The flag is set only after both early returns have passed, so a refused call never
        // leaves it stuck.
        creatingTicket = true
        viewModelScope.launch {
            try {
                // The snackbar sink is passed to loadAccount. When the account comes back null, no
                // ticket is created and no navigation happens.
                val account = loadAccount(accountRepository, accountId.value, snackbarHost)
                if (account != null) {
                    val deviceId = locationRepository.deviceId().value
                    val ticketId = ticketRepository.createTicket(account, userId, locationId, deviceId)
                    _uiState.update { it.copy(navigationEvent = NavigationEvent.TicketEvent(ticketId)) }
                }
            } finally {
                // This runs in finally, so a thrown error or a cancelled scope still frees the
                // guard for the next call.
                creatingTicket = false
            }
        }
    }

    /**
     * Only navigationEvent is reset; the screen calls this once it has handled an event, so the
     * event is not acted on again.
     */
    fun clearError() {
        _uiState.update { it.copy(navigationEvent = null) }
    }

    /**
     * Starting and stopping are handed to the same LocalSessionStore whose offline and
     * reachability flows the init block collects.
     */
    fun startNetworkMonitor() {
        networkMonitor.start()
    }

    fun stopNetworkMonitor() {
        networkMonitor.stop()
    }

    /**
     * This hands the clearing to DeviceSettings and changes nothing in the UI state.
     */
    fun clearDeviceSettings() {
        deviceSettings.clear()
    }
}
