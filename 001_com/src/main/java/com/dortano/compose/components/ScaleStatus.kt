package com.dortano.compose.components

/**
 * Read state for one read source, as rendered on its read button.
 *
 * [Enabled] means a scale is configured and nothing is being read. [Busy] means THIS button owns
 * the active read and carries the phase to show. [Disabled] means no scale is configured, or a
 * read for another source is active.
 */
public sealed interface ScaleStatus {
    /** A scale is configured and no read is active — this button is a live read trigger. */
    public data object Enabled : ScaleStatus

    /** No scale is configured, or a read for another source is active. */
    public data object Disabled : ScaleStatus

    /**
     * This button owns the active read.
     *
     * [phase] is what the button shows; see [ReadPhase].
     */
    public data class Busy(val phase: ReadPhase) : ScaleStatus
}
