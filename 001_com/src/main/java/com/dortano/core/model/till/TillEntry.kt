package com.dortano.core.model.till

import com.dortano.core.common.value.Money
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import kotlin.time.Instant

/** Money put into or taken out of a till during a session. */
data class TillEntry(
    val id: TillMovementId,
    val sessionId: TillSessionId,
    val userId: UserId,
    val type: TillMovementType,
    val amount: Money,
    val ticketId: TicketId?,
    val note: String?,
    val createdAt: Instant,
)
