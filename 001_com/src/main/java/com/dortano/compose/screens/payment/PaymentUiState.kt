/*
 * Holds one immutable snapshot of the payment screen's state; the updaters in this package change
 * it only by copying it with new field values.
 */
package com.dortano.compose.screens.payment

import com.dortano.core.model.ErrorMessage
import com.dortano.core.model.LeadsState
import com.dortano.core.model.Ticket
import com.dortano.core.model.leads.Lead
import com.dortano.core.model.till.TillStation
import kotlinx.io.files.Path

/**
 * Every field has a default, so a new state has no ticket, no station, no till options and no
 * errors, and every flag is false.
 */
data class PaymentUiState(
    val ticket: Ticket? = null,
    val busy: Boolean = false,
    val usesLeadsOnline: Boolean = false,
    val leadsSubmitStatus: LeadsState<Lead> = LeadsState.Idle(),
    val fingerprintImage: Path? = null,
    val cashDrawerEnabled: Boolean = false,
    val deviceStation: TillStation? = null,
    val tillState: TillCashState? = null,
    val availableTills: List<TillOption> = emptyList(),
    val showTillPicker: Boolean = false,
    val canManageTills: Boolean = false,
    val errorMessages: List<ErrorMessage> = emptyList(),
)
