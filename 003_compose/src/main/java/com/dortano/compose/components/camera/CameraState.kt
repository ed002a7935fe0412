package com.dortano.compose.components.camera

import com.dortano.core.model.FileKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed interface CameraState {
    /**
     * A null result means the image was stored; failures come back as a CaptureResponse.
     */
    suspend fun capture(imageId: FileKey): CaptureResponse?

    /** True while a capture is storing its picture; a camera that cannot capture never is. */
    val capturing: StateFlow<Boolean> get() = notCapturing

    /** Drops what the camera holds from before, so the next capture starts from a fresh picture. */
    fun resetCamera() {}
}

private val notCapturing: StateFlow<Boolean> = MutableStateFlow(false)
