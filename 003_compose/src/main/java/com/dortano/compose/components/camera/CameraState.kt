package com.dortano.compose.components.camera

import com.dortano.core.model.FileKey

sealed interface CameraState {
    /**
     * A null result means the image was stored; failures come back as a CaptureResponse.
     */
    suspend fun capture(imageId: FileKey): CaptureResponse?
}
