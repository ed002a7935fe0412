/*
 * Camera state that holds just an error message; calling capture throws instead of returning.
 */
package com.dortano.compose.components.camera

import com.dortano.core.model.FileKey

class CameraErrorState(val message: String): CameraState {
    override suspend fun capture(imageId: FileKey): CaptureResponse? {
       error("Called capture from CameraErrorState")
    }
}
