package com.dortano.compose.screens.signature

import androidx.compose.ui.geometry.Offset
import com.seanproctor.a.e

/**
 * Function adapter that forwards an [Offset] to [e.gestureMoved].
 */
private class GestureMovedFunction(val receiver: e) :
    Function1<Offset, Unit> {
    /**
     * Every moved offset is passed on unchanged, with no filtering or throttling.
     */
    override fun invoke(offset: Offset) {
        receiver.gestureMoved(offset)
    }
}
