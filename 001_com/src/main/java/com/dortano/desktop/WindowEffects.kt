package com.dortano.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import com.dortano.core.preferences.PreferenceManager
import com.seanproctor.potassium.updater.DownloadProgress
import com.seanproctor.potassium.updater.PotassiumUpdater
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.awt.KeyEventDispatcher
import java.awt.event.KeyEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking

/** Brings the window to the front for each deep link. */
class BringToFront(private val scope: FrameWindowScope) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val window = scope.window
        if (window.extendedState and Frame.ICONIFIED != 0) {
            window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
        }
        window.isVisible = true
        window.toFront()
        window.requestFocus()
    }
}

/** Shows the download's progress and hands the finished installer to the updater. */
class UpdateDownloadCollector(
    private val progress: MutableState<Int>,
    private val updater: PotassiumUpdater,
) : FlowCollector<DownloadProgress> {
    override suspend fun emit(value: DownloadProgress) {
        progress.value = value.percent.toInt()
        value.file?.let { updater.installAndQuit(it) }
    }
}

/**
 * F11 switches the window between fullscreen, which has no title bar to leave it by, and a normal
 * window, and saves the choice at once; not while [enabled] is false (a dialog is open).
 */
@Composable
fun FrameWindowScope.FullscreenShortcut(preferenceManager: PreferenceManager, enabled: Boolean) {
    DisposableEffect(window, enabled) {
        val dispatcher = KeyEventDispatcher { event ->
            if (enabled && window.isFocused && event.id == KeyEvent.KEY_PRESSED && event.keyCode == KeyEvent.VK_F11) {
                val fullscreen = window.placement != WindowPlacement.Fullscreen
                window.placement = if (fullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
                runBlocking { preferenceManager.setString("fullscreen", fullscreen.toString()) }
                true
            } else {
                false
            }
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher)
        onDispose { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher) }
    }
}
