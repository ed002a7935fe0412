package com.dortano.compose.components.camera

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** The camera's live picture where the camera gives one; a connection error shows its message. */
@Composable
fun CameraContent(modifier: Modifier, cameraState: CameraState) {
    if (cameraState is SnapshotCameraState) {
        RemoteCameraPreview(
            modifier = modifier,
            cameraState = cameraState,
            onRetry = {},
            backgroundColor = Color.Transparent,
            content = { Text(it.message) },
        )
    }
}
