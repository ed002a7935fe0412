/*
 * Renders a snapshot camera's preview from its current connection state. It shows a tinted camera
 * icon while connecting, and a live stream or a tappable snapshot once connected. On a connection
 * error it shows the caller-supplied content. Tapping the snapshot calls onRetry, and the stream
 * preview is handed onRetry too.
 */
package com.dortano.compose.components.camera

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import com.dortano.core.camera.CameraConnected
import com.dortano.core.camera.CameraConnecting
import com.dortano.core.camera.CameraConnectionError

@Composable
fun RemoteCameraPreview(
	modifier: Modifier,
	cameraState: SnapshotCameraState,
	onRetry: () -> Unit,
	backgroundColor: Color,
	content: @Composable (CameraConnectionError) -> Unit,
) {
	// Reading the State's value during composition makes this recompose whenever the connection
	// changes.
	when (val connection = cameraState.connectionState.value) {
		is CameraConnecting -> {
			Image(
				imageVector = Icons.Default.Videocam,
				contentDescription = "Connecting",
				modifier = modifier,
				colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface)
			)
		}
		is CameraConnected -> {
			val streamUrl = connection.streamUrlWithCredentials
			// A stream URL wins over a snapshot URL. With neither, a text message says the device
			// has no usable URL.
			if (streamUrl != null) {
				StreamPreview(
					streamUrl = streamUrl,
					modifier = modifier.fillMaxSize(),
					onRetry = onRetry,
					cameraState = cameraState
				)
			} else if (connection.snapshotUrl != null) {
				SnapshotPreview(
					modifier = modifier.clickable { onRetry() },
					cameraState = cameraState,
					backgroundColor = backgroundColor,
				)
			} else {
				Text("There are no valid stream or snapshot URLs for this device")
			}

		}
		is CameraConnectionError -> {
			content(connection)
		}
	}
}
