/*
 * Camera state for a disabled camera; each capture returns a failure response rather than
 * throwing.
 */
package com.dortano.compose.components.camera

import com.dortano.core.model.FileKey

object DisabledCameraState: CameraState {
    override suspend fun capture(imageId: FileKey): CaptureResponse {
        return CaptureFailure("Camera is disabled")
    }
}
