/*
 * Creates a CaptureNavigationGuard that survives recomposition and turns off back navigation while
 * the guard is busy.
 */
package com.dortano.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackHandler
import co.touchlab.kermit.Logger
import com.dortano.compose.components.camera.CameraState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun rememberCaptureNavigationGuard(
    cameraState: CameraState,
    scope: CoroutineScope = rememberCoroutineScope()
): CaptureNavigationGuard {
    // The counter is remembered apart from the guard, so pending work is still counted when a new
    // cameraState or scope creates a new guard.
    val captureCount = remember { mutableIntStateOf(0) }
    val cameraCapturing = cameraState.capturing.collectAsState()
    val guard = remember(cameraState, scope) {
        CaptureNavigationGuard(captureCount, cameraCapturing, cameraState, scope)
    }
    // While enabled, the handler takes the back press and only logs it.
    BackHandler(enabled = guard.isBusy) {
        Logger.w("Blocked back navigation while camera capture is in progress")
    }
    return guard
}
