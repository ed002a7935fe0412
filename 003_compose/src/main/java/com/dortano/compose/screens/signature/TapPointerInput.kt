/*
 * Installs double-tap handling on a pointer input scope, only when the signed state check fails,
 * and on each double tap passes an offset taken from the stored receipt offset state to the
 * onShown callback.
 */
package com.dortano.compose.screens.signature

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapPointerInput(
    private val signed: MutableState<Boolean>,
    private val onShown: (Offset) -> Unit,
    private val receiptShown: MutableState<Offset>
) {
    suspend fun handle(scope: PointerInputScope) {
        // The check runs once per handle call; when it passes, nothing is installed and handle
        // returns at once.
        if (!signed(signed)) {
            scope.detectTapGestures(onDoubleTap = { showReceipt(onShown, receiptShown, it) })
        }
    }

    // The tap position is ignored; the stored offset is passed on instead.
    private fun showReceipt(
        action: (Offset) -> Unit,
        tapShown: MutableState<Offset>,
        touchOffset: Offset,
    ) {
        action(receiptShown(tapShown))
    }
}
