/*
 * A ticket's state; each entry is serialized under its lower-case SerialName rather than its
 * Kotlin name.
 */
package com.dortano.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TicketStatus {
    @SerialName("open") OPEN,
    @SerialName("held") HELD,
    @SerialName("paid") PAID,
    @SerialName("closed") CLOSED,
    @SerialName("voided") VOIDED,
}
