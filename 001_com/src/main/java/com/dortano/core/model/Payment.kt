package com.dortano.core.model

import com.dortano.core.common.value.Money
import kotlin.time.Instant

/** A payment of a ticket; [settled] once the till session its cash went through is closed. */
data class Payment(
    val id: PaymentId,
    val ticketId: TicketId,
    val amount: Money,
    val method: PaymentMethod,
    val referenceNumber: String?,
    val createdAt: Instant,
    val settled: Boolean,
)
