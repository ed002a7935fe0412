package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.TicketId
import kotlinx.serialization.Serializable

@Serializable
sealed class Route : NavKey {

    /** Whether this route covers the full screen. */
    open val isFullscreen: Boolean
        get() = false

    @Serializable
    data object Status : Route()

    @Serializable
    data class Shipment(val bolId: ShipmentId) : Route()

    @Serializable
    data class Signature(
        val ticketId: TicketId,
        val skipSignature: Boolean = false,
    ) : Route() {
        /**
         * Only Signature overrides this; every other route keeps the default false.
         */
        override val isFullscreen: Boolean
            get() = true
    }

    @Serializable
    data object ScaleSettings : Route()

    @Serializable
    data object Settings : Route()
}
