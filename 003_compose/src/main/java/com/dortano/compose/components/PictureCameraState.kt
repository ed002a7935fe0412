/*
 * Holds Compose-observable camera state, a capturing flag and the latest picture; reset clears the
 * picture and capture stores one, both leaving capturing true, and only stopCapture clears the
 * flag.
 */
package com.dortano.compose.components

import androidx.compose.runtime.mutableStateOf
import com.dortano.core.model.Picture

class PictureCameraState(
    initialCapture: Boolean
) {
    val capturing = mutableStateOf(initialCapture)
    val picture = mutableStateOf<Picture?>(null)

    fun reset() {
        capturing.value = true
        picture.value = null
    }

    fun capture(captured: Picture) {
        capturing.value = true
        picture.value = captured
    }

    fun stopCapture() {
        capturing.value = false
    }
}
