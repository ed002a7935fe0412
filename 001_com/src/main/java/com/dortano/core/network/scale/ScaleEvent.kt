package com.dortano.core.network.scale

/** What a scale read reports, in order: connecting, reading, the moving weight, then the steady weight or an error. */
sealed interface ScaleEvent {
    data object Connecting : ScaleEvent

    data object Reading : ScaleEvent

    /** Connected; [weight] is the scale's current, not yet steady reading. */
    data class ScaleConnected(val weight: String) : ScaleEvent

    /** The steady weight; the read ends with it. */
    data class Weight(val weight: String) : ScaleEvent

    /** The read failed and ends. */
    data class ScaleError(private val text: String) : ScaleEvent {
        fun message(): String = text
    }
}

/** Scales are reached over the network, which the desktop program always can. */
object ScaleAvailability {
    fun isSupported(): Boolean = true

    fun isAvailable(): Boolean = true
}
