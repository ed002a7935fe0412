package com.dortano.core.model.till

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** When a till was counted: on opening, on closing, or to check it while open. */
@Serializable
enum class TillCountKind {
    @SerialName("opening") OPENING,
    @SerialName("closing") CLOSING,
    @SerialName("check") CHECK,
}
