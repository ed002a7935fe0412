package com.dortano.core.model.till

import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import kotlin.time.Instant

/** One opening of a till, from its opening float to its closing count. */
data class TillSession(
    val id: TillSessionId,
    val accountId: AccountId,
    val stationId: TillStationId,
    val userId: UserId?,
    val openedBy: UserId,
    val closedBy: UserId?,
    val openingFloat: Money,
    val closingActual: Money?,
    val expectedAmount: Money?,
    val variance: Money?,
    val openedAt: Instant,
    val closedAt: Instant?,
    val note: String?,
) {
    val key: String get() = id.toString()
}
