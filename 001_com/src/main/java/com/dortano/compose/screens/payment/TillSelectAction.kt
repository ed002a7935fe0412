/*
 * Tries to select a till when the ticket's rules require one, then calls one of two callbacks
 * depending on whether the cash drawer gate reports enabled for enabledState.
 */
package com.dortano.compose.screens.payment

import androidx.compose.runtime.MutableState
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketRules
import com.dortano.core.model.till.TillStationId
import kotlin.uuid.Uuid

internal class TillSelectAction internal constructor(
    private val ticket: Ticket,
    private val selectTill: suspend (TillStationId?) -> PaymentStatus,
    private val stationId: Uuid?,
    private val onEnabled: () -> Unit,
    private val onDisabled: () -> Unit,
    private val enabledState: MutableState<Boolean>,
) {
    public suspend operator fun invoke() {
        if (TicketRules.requiresTillSelection(ticket)) {
            // A null stationId is passed on as null, and only a Paid result goes on to the gate
            // check. TillSelectionRequired or NotPaid ends the call, so neither callback runs.
            when (selectTill(stationId?.let(::TillStationId))) {
                is PaymentStatus.Paid -> Unit
                PaymentStatus.TillSelectionRequired,
                PaymentStatus.NotPaid -> {
                    return
                }
            }
        }

        if (CashDrawerGate.isEnabled(enabledState)) {
            onEnabled()
        } else {
            onDisabled()
        }
    }
}
