package com.dortano.compose.screens.signature

import androidx.compose.ui.geometry.Offset
import com.seanproctor.signaturepad.SignaturePadState

/**
 * Function adapter that forwards an [Offset] to [SignaturePadState.gestureMoved].
 */
private class GestureMovedFunction(val receiver: SignaturePadState) :
    Function1<Offset, Unit> {
    /**
     * Every moved offset is passed on unchanged, with no filtering or throttling.
     */
    override fun invoke(offset: Offset) {
        receiver.gestureMoved(offset)
    }
}
