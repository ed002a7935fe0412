package com.dortano.core.barcode

import dev.zacsweers.metro.Inject
import java.awt.GraphicsEnvironment
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import javax.swing.Timer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The barcode scanner. Desktop scanners are keyboard wedges: they type what they read, much
 * faster than a person types. A burst of keys that follow each other within [KEY_GAP_MILLIS] is
 * read as one scan (Enter inside it as a line break, as license barcodes have lines). The keys
 * still reach the focused field, so a scan can also be typed into a text field.
 */
@Inject
class BarcodeReader : BarcodeScannerPort {
    fun barcodes(): Flow<BarcodeResult> = scans

    override fun activeScanner(): StateFlow<String?> = paired.asStateFlow()

    /** The keyboard wedge is the one scanner a desktop reaches, when it has a keyboard. */
    override fun scanners(): List<BarcodeScanner> =
        if (isAvailable) listOf(BarcodeScanner(KEYBOARD_SCANNER, "Keyboard scanner")) else emptyList()

    override fun pair(scannerId: String) {
        paired.value = scanners().firstOrNull { it.id == scannerId }?.name
    }

    /** A keyboard wedge scanner needs a keyboard, which a headless machine hasn't. */
    val isAvailable: Boolean get() = !GraphicsEnvironment.isHeadless()

    private companion object {
        const val KEY_GAP_MILLIS = 50
        const val MIN_LENGTH = 6
        const val KEYBOARD_SCANNER = "keyboard"

        val paired = MutableStateFlow<String?>(null)

        val results = MutableSharedFlow<BarcodeResult>(extraBufferCapacity = 16)
        val scans: SharedFlow<BarcodeResult> by lazy {
            if (!GraphicsEnvironment.isHeadless()) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyboardWedge)
            }
            results.asSharedFlow()
        }
    }

    /** Collects key bursts on the event thread; the timer ends a burst once the keys stop. */
    private object KeyboardWedge : KeyEventDispatcher {
        private val burst = StringBuilder()
        private var lastKeyAt = 0L
        private val timer = Timer(KEY_GAP_MILLIS * 2) { finish() }.apply { isRepeats = false }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (event.id != KeyEvent.KEY_TYPED || event.keyChar == KeyEvent.CHAR_UNDEFINED) return false
            val now = event.`when`
            if (now - lastKeyAt > KEY_GAP_MILLIS) burst.setLength(0)
            lastKeyAt = now
            burst.append(if (event.keyChar == '\r') '\n' else event.keyChar)
            timer.restart()
            return false
        }

        private fun finish() {
            val text = burst.toString().trimEnd('\n')
            burst.setLength(0)
            if (text.length >= MIN_LENGTH) results.tryEmit(decodeScan(text))
        }
    }
}
