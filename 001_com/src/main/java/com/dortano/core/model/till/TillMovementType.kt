/*
 * The kinds of till movement, a payout or a bank load, serialized in snake_case.
 */
package com.dortano.core.model.till

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TillMovementType {
    @SerialName("payout") PAYOUT,
    @SerialName("bank_load") BANK_LOAD,
}
