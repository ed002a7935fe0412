/*
 * Pairs a till's expected cash balance with its low-balance threshold.
 */
package com.dortano.compose.screens.payment

import com.dortano.core.common.value.Money

data class TillCashState(
    val expectedBalance: Money,
    val lowBalanceThreshold: Money,
)
