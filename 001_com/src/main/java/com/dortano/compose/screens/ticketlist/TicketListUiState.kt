package com.dortano.compose.screens.ticketlist

import com.dortano.compose.status.ConnectionStatus
import com.dortano.compose.status.connectionStatusOf
import com.dortano.core.model.NetworkStatus

/**
 * isOffline is not passed to the mapper. The connection status comes only from networkStatus,
 * isAuthenticated and loadingInitialData.
 */
data class TicketListUiState(
    val networkStatus: NetworkStatus,
    val isAuthenticated: Boolean,
    val isOffline: Boolean,
    val loadingInitialData: Boolean = false,
    val navigationEvent: NavigationEvent? = null,
) {
    /**
     * Derives the connection status from the network status, the authentication state and
     * whether the initial data is still loading.
     */
    fun toConnectionStatus(): ConnectionStatus =
        connectionStatusOf(
            networkStatus,
            isAuthenticated,
            loadingInitialData,
        )
}
