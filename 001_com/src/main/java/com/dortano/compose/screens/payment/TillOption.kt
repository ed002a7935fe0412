/*
 * Pairs a station with a flag for whether it has an open session.
 */
package com.dortano.compose.screens.payment

import com.dortano.core.model.till.TillStation

data class TillOption(
    val station: TillStation,
    val hasOpenSession: Boolean,
)
