/*
 * Screen state holding the camera to show, defaulting to disabled.
 */
package com.dortano.compose.screens.camera

import com.dortano.core.model.CameraId
import com.dortano.core.model.DisabledCameraId

data class CameraUiState(
    val cameraId: CameraId? = DisabledCameraId,
)
