/*
 * Picks which state object backs a camera and what to draw for it. rememberCameraState maps the
 * kind of camera ID to a state. CameraView then dispatches on that state, handing snapshot states
 * to RemoteCameraPreview with the retry action, background color and error content.
 */
package com.dortano.compose.components.camera

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dortano.core.camera.CameraConnectionError
import com.dortano.core.camera.SnapshotResult
import com.dortano.core.model.CameraId
import com.dortano.core.model.DeviceCameraId
import com.dortano.core.model.FileKey
import com.dortano.core.model.IpCameraId

@Composable
fun CameraView(
	modifier: Modifier = Modifier,
	cameraState: CameraState,
	content: @Composable (CameraConnectionError) -> Unit,
	onCapture: (CaptureResponse?) -> Unit,
	onRetry: () -> Unit,
	backgroundColor: Color
) {
	// Only snapshot states draw a preview; the error and disabled states draw nothing.
	when (cameraState) {
		is SnapshotCameraState -> {
			RemoteCameraPreview(
				modifier = modifier,
				cameraState = cameraState,
				onRetry = onRetry,
				backgroundColor = backgroundColor,
				content = content
			)
		}
		is CameraErrorState -> {
		}
		DisabledCameraState -> {
		}
		else -> error("Unknown camera state")
	}
}

@Composable
fun rememberCameraState(
	cameraId: CameraId?,
	onSnapshot: (CameraId) -> SnapshotResult,
	onCapture: (FileKey) -> Boolean,
	mode: CaptureMode,
	callback: CaptureCallback
): CameraState {
	// An IP camera gets the state built by rememberIpCameraState from onSnapshot. A device camera
	// ID gets an error state. A null or any other ID kind gets the disabled state.
	return when (cameraId) {
		is IpCameraId -> rememberIpCameraState(
			snapshotFetcher = onSnapshot
		)
		is DeviceCameraId -> {
			CameraErrorState("Invalid camera ID")
		}
		else -> DisabledCameraState
	}
}
