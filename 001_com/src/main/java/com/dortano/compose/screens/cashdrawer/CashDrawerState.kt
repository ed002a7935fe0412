package com.dortano.compose.screens.cashdrawer

import com.dortano.core.common.value.Money
import com.dortano.core.model.till.TillEntry
import com.dortano.core.model.till.TillSession
import com.dortano.core.model.till.TillStation

/** The device's till station, its open session (null when none), the session's balance, entries and pending count. */
data class CashDrawerState(
    val station: TillStation? = null,
    val session: TillSession? = null,
    val balance: Money = Money.ZERO,
    val movements: List<TillEntry> = emptyList(),
    val pendingCount: Int = 0,
)

/** A failed or flagged cash drawer action, shown to the user by [ErrorMessageHandler]. */
sealed interface UiError {
    data object GenericError : UiError
    data object FallbackError : UiError
    data object NetworkError : UiError
    data object NotAllowedError : UiError
    data class MessageError(val message: String) : UiError
    data class CountError(val count: Int) : UiError
}
