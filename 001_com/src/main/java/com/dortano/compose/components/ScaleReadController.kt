package com.dortano.compose.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dortano.core.network.scale.ScaleEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Drives scale reads for a single screen.
 *
 * At most one read is active at a time: [start] ignores new reads while one runs, and [stateFor]
 * reports every other source as [ScaleStatus.Disabled] meanwhile. The read state is cleared in
 * [start]'s `finally`, so it is released whether the read completed, failed or was cancelled.
 *
 * **Generic over the field id** [F] so each screen supplies its own field type.
 *
 * @param scope runs the read coroutines.
 * @param onWeight receives a weight for the field the read started for, while that field is still
 *   the active one.
 */
public class ScaleReadController<F>(
    private val scope: CoroutineScope,
    private val readScale: () -> Flow<ScaleEvent>,
    private val isScaleConfigured: () -> Boolean,
    private val activeField: () -> F,
    private val onWeight: (field: F, weight: String) -> Unit,
) {
    /** The one in-flight read, or `null` when the screen is idle. */
    public var state: ActiveScaleRead<F>? by mutableStateOf(null)
        private set

    /**
     * Begin a read of [source] that routes its weights to [field].
     *
     * No-op while another read is active.
     */
    public fun start(source: ScaleReadSource, field: F) {
        if (state != null) return
        // Started lazily so state is set before the body runs. With an immediate dispatcher, the
        // finally could otherwise clear state before the assignment below. That would leave a
        // finished job held as the active read and block every later start.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                readScale().collect { event ->
                    when (event) {
                        ScaleEvent.Connecting ->
                            state = state?.copy(phase = ReadPhase.Connecting)
                        ScaleEvent.Reading ->
                            state = state?.copy(phase = ReadPhase.Reading)
                        is ScaleEvent.ScaleConnected ->
                            state = state?.copy(phase = ReadPhase.Stabilizing(event.weight))
                        // Only routed while the field this read started for is still the active one.
                        is ScaleEvent.Weight ->
                            if (activeField() == field) onWeight(field, event.weight)
                        is ScaleEvent.ScaleError -> {}
                    }
                }
            } finally {
                // Runs on completion, failure and cancellation alike.
                state = null
            }
        }
        state = ActiveScaleRead(source, field, ReadPhase.Connecting, job)
        job.start()
    }

    /**
     * Cancels the active read. A no-op when idle.
     */
    public fun cancel() {
        // State is not cleared here; it stays set until the coroutine reaches its finally.
        state?.job?.cancel()
    }

    /**
     * Cancels the active read if it targets a field other than [field].
     */
    public fun onFieldChanged(field: F) {
        val st = state ?: return
        // A read aimed at the current field keeps running.
        if (st.targetField != field) {
            st.job.cancel()
        }
    }

    /** The status a button for [source] should render. */
    public fun stateFor(source: ScaleReadSource): ScaleStatus {
        val st = state
        return when {
            // The owning button shows Busy even if no scale is configured any more; every other
            // source is Disabled during a read.
            st != null && st.source == source -> ScaleStatus.Busy(st.phase)
            st == null && isScaleConfigured() -> ScaleStatus.Enabled
            else -> ScaleStatus.Disabled
        }
    }
}
