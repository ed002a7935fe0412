package com.dortano.core.model

import com.dortano.core.common.value.Money
import kotlin.time.Instant

/** A payment of a ticket; [settled] once its cash went through a till session. */
data class Payment(
    val id: PaymentId,
    val ticketId: TicketId,
    val amount: Money,
    val method: PaymentMethod,
    val referenceNumber: String?,
    val createdAt: Instant,
    val settled: Boolean,
)
