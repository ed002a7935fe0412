package com.dortano.compose.components

/** Where a read is in its lifecycle. */
public sealed interface ReadPhase {
    /** Connecting to the scale. */
    public data object Connecting : ReadPhase

    /** Reading from the scale. */
    public data object Reading : ReadPhase

    /**
     * A weight is coming in but has not settled yet.
     *
     * [weight] is the current reading.
     */
    public data class Stabilizing(val weight: String) : ReadPhase
}
