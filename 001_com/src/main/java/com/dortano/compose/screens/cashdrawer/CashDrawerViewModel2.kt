/*
 * Exposes the cash drawer screen's state and actions for the current account and user. A device id
 * loaded once at startup drives a chain of flatMapLatest flows: device to station, station to open
 * session, and session to balance, entries and pending count. Each link falls back to null, zero
 * or an empty list when its parent is null. The five results are merged into uiState. The action
 * methods read the latest station and session values, launch repository calls in viewModelScope
 * and turn non-success results into UiError events on errors, and they return without effect until
 * the values they need have loaded.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.core.common.value.Money
import com.dortano.core.data.ChangeRepository
import com.dortano.core.data.till.CashDrawerReceipt
import com.dortano.core.data.till.CashDrawerRepository
import com.dortano.core.data.till.CashDrawerService
import com.dortano.core.data.till.PaymentRecord
import com.dortano.core.data.till.TicketDataSource
import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillEntry
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSession
import com.dortano.core.model.till.TillStation
import com.dortano.core.preferences.PreferenceManager
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metro.Inject
import dev.zacsweers.metrox.viewmodel.ViewModelKey

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalUuidApi::class)
@Inject
@ViewModelKey(CashDrawerViewModel2::class)
@ContributesIntoMap(SessionScope::class)
class CashDrawerViewModel2(
    private val tillRepository: TicketDataSource,
    private val sessionRepository: CashDrawerRepository,
    private val movementRepository: CashDrawerService,
    private val deviceRepository: ChangeRepository,
    private val policy: PreferenceManager,
    private val accountId: AccountId,
    private val userId: UserId,
) : ViewModel() {

    /**
     * Starts as null and is set once when getDeviceId returns; until then every downstream flow
     * emits its fallback value.
     */
    private val deviceId: StateFlow<DeviceId?> = MutableStateFlow<DeviceId?>(null).also { flow ->
        // Caricamento asincrono del deviceId
        viewModelScope.launch {
            flow.value = deviceRepository.getDeviceId()
        }
    }.asStateFlow()

    /**
     * flatMapLatest cancels the previous station subscription whenever the device id changes, so
     * only the latest device's station is collected. WhileSubscribed(5000) keeps the upstream
     * running for five seconds after the last collector leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val session: StateFlow<TillStation?> = deviceId
        .flatMapLatest { device ->
            if (device == null) flowOf(null) else tillRepository.stationForDevice(accountId, device)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * When the station becomes null, this switches to flowOf(null), which in turn resets balance
     * to Money.ZERO, entries to an empty list and the pending count to 0.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val drawer: StateFlow<TillSession?> = session
        .flatMapLatest { station ->
            if (station == null) flowOf(null) else tillRepository.openSessionForStation(station.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    @OptIn(ExperimentalCoroutinesApi::class)
    private val balance: StateFlow<Money> = drawer
        .flatMapLatest { current ->
            if (current == null) flowOf(Money.ZERO) else tillRepository.sessionBalance(current.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Money.ZERO)

    @OptIn(ExperimentalCoroutinesApi::class)
    private val movements: StateFlow<List<TillEntry>> = drawer
        .flatMapLatest { current ->
            if (current == null) flowOf(emptyList()) else tillRepository.sessionEntries(current.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Read synchronously by emitPendingIfAny to decide whether close and reconcile may run.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val pendingCount: StateFlow<Int> = drawer
        .flatMapLatest { current ->
            if (current == null) flowOf(0) else tillRepository.pendingEntryCount(current.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Rebuilt whenever any of the five inputs emits; before the first values arrive it holds the
     * default CashDrawerState().
     */
    val uiState: StateFlow<CashDrawerState> = combine(
        session, drawer, balance, movements, pendingCount
    ) { s, d, b, m, p -> CashDrawerState(s, d, b, m, p) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CashDrawerState())

    /**
     * With no replay, events emitted while nobody collects errors are dropped. The extra buffer of
     * 4 lets emit return without waiting for slow collectors until four events are queued.
     */
    private val _errors = MutableSharedFlow<UiError>(extraBufferCapacity = 4)
    val errors: SharedFlow<UiError> = _errors.asSharedFlow()

    /**
     * Needs only the loaded station, not an open session; the station id and openingCash are
     * passed to processEntries.
     */
    fun openSession(openingCash: Map<String, Int>) {
        val currentSession = session.value ?: return
        viewModelScope.launch {
            handleResult(sessionRepository.processEntries(accountId, currentSession.id, userId, openingCash))
        }
    }

    /**
     * Returns without effect if no session is open or entries are still pending; a blank note such
     * as "  " is sent as null.
     */
    fun closeDrawer(countedCash: Map<String, Int>, notes: String?) {
        val d = drawer.value ?: return
        if (emitPendingIfAny()) return
        viewModelScope.launch {
            handleResult(
                sessionRepository.closeDrawer(
                    accountId, d.id, userId, countedCash, notes?.takeUnless { it.isBlank() }
                )
            )
        }
    }

    /**
     * Same guards and note handling as closeDrawer, but calls reconcileDrawer on the repository.
     */
    fun reconcileDrawer(countedCash: Map<String, Int>, notes: String?) {
        val d = drawer.value ?: return
        if (emitPendingIfAny()) return
        viewModelScope.launch {
            handleResult(
                sessionRepository.reconcileDrawer(
                    accountId, d.id, userId, countedCash, notes?.takeUnless { it.isBlank() }
                )
            )
        }
    }

    // Segnala gli elementi ancora in sospeso e in tal caso blocca l'operazione
    private fun emitPendingIfAny(): Boolean {
        val count = pendingCount.value
        // For example, a count of 3 emits CountError(3) and returns true so the caller stops,
        // while a count of 0 lets the caller proceed.
        if (count == 0) return false
        viewModelScope.launch { _errors.emit(UiError.CountError(count)) }
        return true
    }

    fun recordMovement(
        type: TillMovementType, amountCents: Long, paymentMethodId: Uuid? = null, note: String? = null
    ) {
        val d = drawer.value ?: return
        val currentSession = session.value ?: return
        val owner = d.userId
        // In SINGLE_USER mode, a session owned by another user rejects the movement with
        // NotAllowedError. A session with no owner, or any other mode, lets this user record.
        if (currentSession.ownershipMode == OwnershipMode.SINGLE_USER && owner != null && owner != userId) {
            viewModelScope.launch { _errors.emit(UiError.NotAllowedError) }
            return
        }
        viewModelScope.launch {
            val result = movementRepository.recordMovement(
                account = accountId, session = d.id,
                station = currentSession.id, cashier = userId,
                type = type, amountCents = amountCents,
                paymentMethodId = paymentMethodId,
                note = note?.takeUnless { it.isBlank() }
            )
            handleMovementResult(result)
        }
    }

    /**
     * A successful save can still raise an event: a receipt whose record is Generic or Fallback
     * emits the matching error, and only a null record stays silent.
     */
    private suspend fun handleMovementResult(result: SaveResult<CashDrawerReceipt>) {
        when (result) {
            is SaveResult.Success -> when (result.value.record) {
                PaymentRecord.Generic -> _errors.emit(UiError.GenericError)
                PaymentRecord.Fallback -> _errors.emit(UiError.FallbackError)
                null -> Unit
            }
            is SaveResult.NetworkError -> _errors.emit(UiError.NetworkError)
            is SaveResult.ServerError -> _errors.emit(UiError.MessageError(result.message))
        }
    }

    /**
     * Used for open, close and reconcile: success emits nothing, and failures map to NetworkError
     * or to MessageError carrying the server message.
     */
    private suspend fun <T> handleResult(result: SaveResult<T>) {
        when (result) {
            is SaveResult.Success -> Unit
            is SaveResult.NetworkError -> _errors.emit(UiError.NetworkError)
            is SaveResult.ServerError -> _errors.emit(UiError.MessageError(result.message))
        }
    }
}
