package com.dortano.compose.screens.status

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.status.ConnectionStatus
import com.dortano.compose.status.connectionStatusOf
import com.dortano.compose.status.networkStatusOf
import com.dortano.core.data.AuthRepository
import com.dortano.core.data.ChangeRepository
import com.dortano.core.data.LocalSessionStore
import com.dortano.core.data.local.PendingChangeEntity
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The connection and upload state of the status screens: the connection status as the ticket
 * list's icon shows it, the changes waiting for the upload and those whose upload failed.
 */
@Inject
class StatusViewModel(
    private val networkMonitor: LocalSessionStore,
    authRepository: AuthRepository,
    private val changeRepository: ChangeRepository,
) : ViewModel() {
    val connectionStatus: StateFlow<ConnectionStatus> =
        combine(
            combine(
                networkMonitor.offlineFlow(),
                networkMonitor.reachableFlow(),
                networkMonitor.connectedFlow(),
                ::networkStatusOf,
            ),
            authRepository.isAuthenticatedFlow(),
            networkMonitor.loadingFlow(),
            ::connectionStatusOf,
        ).stateIn(viewModelScope, SharingStarted.Eagerly, ConnectionStatus.CONNECTING)

    val pendingChanges: StateFlow<List<PendingChangeEntity>> =
        changeRepository.pendingChanges().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val failedChanges: StateFlow<List<PendingChangeEntity>> =
        changeRepository.failedChanges().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Tries the upload of the waiting changes now. */
    fun retry() {
        networkMonitor.start()
        viewModelScope.launch { changeRepository.uploadPending() }
    }
}
