package com.dortano.compose.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import co.touchlab.kermit.Logger
import com.dortano.compose.components.camera.CameraState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks whether camera work is pending or running, so that actions and
 * navigation away from the current screen can be blocked while it is busy.
 */
class CaptureNavigationGuard(
    private val captureCount: MutableIntState,
    private val cameraCapturing: State<Boolean>,
    private val cameraState: CameraState,
    private val scope: CoroutineScope
) {
    /**
     * Reads Compose state only, so a composable that reads this recomposes when a capture starts
     * or ends.
     */
    val isBusy: Boolean get() = captureCount.intValue > 0 || cameraCapturing.value

    /** True while tracked work runs or the camera reports a capture in progress. */
    val isCameraBusy: Boolean get() =
        captureCount.intValue > 0 || cameraState.capturing.value

    /** Increment captureCount synchronously, then launch [block]; does not gate by isBusy. */
    fun runTracked(block: suspend () -> Unit) {
        // Counted before the launch, so the guard reports busy at once and a second runIfIdle in
        // the same frame is refused.
        captureCount.intValue++
        scope.launch {
            // The decrement in finally also runs when the block throws or the scope is cancelled,
            // so the count cannot stay raised.
            try { block() } finally { captureCount.intValue-- }
        }
    }

    /** Start tracked background work only when nothing is actively capturing. */
    fun runIfIdle(block: suspend () -> Unit) {
        if (isCameraBusy) return
        runTracked(block)
    }

    /** Block [action] while camera capture is in progress. */
    fun guardAction(name: String, action: () -> Unit): () -> Unit = {
        if (isCameraBusy) {
            // The blocked action is dropped, not queued for later.
            Logger.w("Blocked $name while camera capture is in progress")
        } else {
            action()
        }
    }

    /** Reset the camera, then launch [block] without tracking it. */
    fun runAfterCameraReset(block: suspend () -> Unit) {
        cameraState.resetCamera()
        // Untracked, so this work never makes the guard busy.
        scope.launch { block() }
    }

    companion object {
        @JvmField
        var activeCount = 0
    }
}
