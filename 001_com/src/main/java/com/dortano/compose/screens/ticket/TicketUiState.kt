package com.dortano.compose.screens.ticket

import com.dortano.compose.util.SnackbarMessage
import com.dortano.core.leads.lookup.LeadsLookupResult
import com.dortano.core.navigation.ticket.TicketEvent

/**
 * What the ticket screen shows besides the ticket: messages waiting for the snackbar (first
 * first), the pending navigation event, the user's options and the customer's do-not-buy check.
 */
data class TicketUiState(
    val organizationSettings: List<SnackbarMessage> = emptyList(),
    val event: TicketEvent? = null,
    val isCreateOptionEnabled: Boolean = false,
    val isPaymentOptionEnabled: Boolean = false,
    val customerCheckStatus: LeadsLookupResult? = null,
    val showZeroPriceWarning: Boolean = false,
) {
    /** Closing a paid ticket belongs to those who take payments. */
    val canManageTicket: Boolean get() = isPaymentOptionEnabled
}
