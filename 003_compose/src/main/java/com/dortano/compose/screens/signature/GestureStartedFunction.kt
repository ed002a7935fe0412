package com.dortano.compose.screens.signature

import androidx.compose.ui.geometry.Offset
import com.seanproctor.signaturepad.SignaturePadState

/**
 * Function adapter that forwards an [Offset] to [SignaturePadState.gestureStarted].
 */
private class GestureStartedFunction(val receiver: SignaturePadState) :
    Function1<Offset, Unit> {
    /**
     * Every start offset is passed on unchanged; nothing is checked or buffered.
     */
    override fun invoke(offset: Offset) {
        receiver.gestureStarted(offset)
    }
}
