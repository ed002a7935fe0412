package com.dortano.core.model

import com.dortano.core.common.value.Money
import com.dortano.core.model.till.TillMovementType
import kotlinx.datetime.LocalDate

/** One day's money: the tickets' payments by method and what went into or out of the tills. */
data class DailyCashSummary(
    val date: LocalDate,
    val payments: Map<PaymentMethod, MethodTotal>,
    /** The payouts (negative) and bank loads that were not a ticket's payment, by type. */
    val movements: Map<TillMovementType, Money>,
    /** How much the tills' balances changed over the day, ticket payments included. */
    val tillChange: Money,
) {
    data class MethodTotal(val count: Int, val amount: Money)

    val totalPaid: Money get() = payments.values.fold(Money.ZERO) { sum, total -> sum + total.amount }
}
