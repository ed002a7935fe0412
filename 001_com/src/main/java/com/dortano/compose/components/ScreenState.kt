package com.dortano.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Whether a screen's background work (such as camera discovery) runs: only after the user
 * activates it, and it stops again while the screen is paused until reactivated.
 */
class ScreenState {
    var isActive by mutableStateOf(false)
        private set

    /** Whether the screen has been active before, so the offer reads "reactivate". */
    var hasActivated by mutableStateOf(false)
        private set

    val onActivate: () -> Unit = {
        isActive = true
        hasActivated = true
    }

    val onReactivate: () -> Unit = onActivate

    internal fun pause() {
        isActive = false
    }
}

@Composable
fun rememberScreenState(): ScreenState {
    val state = remember { ScreenState() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) state.pause()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    return state
}
