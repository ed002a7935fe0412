/*
 * Tracks one camera's connection, which starts as connecting and is settled once by a suspending
 * connect call, and draws its preview from that connection. rememberCameraPreviewState keeps one
 * state per camera id and runs connect in an effect keyed on that state, so a new id gets a fresh
 * state and a fresh connect. The connection MutableState is shared by CameraPreviewState and the
 * SnapshotCameraState it wraps, so settling it is seen by both. CameraPreview only draws that
 * snapshot state through RemoteCameraPreview, clipped to the given shape on a black background.
 */
package com.dortano.compose.components.camera

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import com.dortano.compose.util.LocalAppConfig
import com.dortano.core.camera.CameraConnected
import com.dortano.core.camera.CameraConnecting
import com.dortano.core.camera.CameraConnection
import com.dortano.core.camera.CameraConnectionError
import com.dortano.core.camera.CameraError
import com.dortano.core.camera.CameraResult
import com.dortano.core.camera.SnapshotResult
import com.dortano.core.files.JvmFileStore
import com.dortano.core.model.IpCameraId
import kotlinx.coroutines.Dispatchers

/** The preview of a camera being set up; ready once the camera answered. */
class CameraPreviewState internal constructor(
    private val connection: MutableState<CameraConnection>,
    internal val camera: SnapshotCameraState,
) {
    /**
     * False while connecting and after any error, so it turns true only once connected has stored
     * a CameraConnected.
     */
    val isReady: Boolean get() = connection.value is CameraConnected

    /**
     * Any result that is neither connected nor a CameraError still settles the connection, as an
     * error carrying the result's toString text, so the preview never stays connecting after
     * connect returns.
     */
    internal fun connected(result: CameraResult) {
        connection.value = when (result) {
            is CameraConnected -> result
            is CameraError -> CameraConnectionError(result.message)
            else -> CameraConnectionError(result.toString())
        }
    }
}

/** Reaches camera [cameraId] through [connect]; its preview then shows the pictures [snapshot] takes. */
@Composable
fun rememberCameraPreviewState(
    cameraId: IpCameraId,
    connect: suspend () -> CameraResult,
    snapshot: suspend (CameraConnection) -> SnapshotResult,
): CameraPreviewState {
    val config = LocalAppConfig.current
    // Keyed on cameraId, so switching cameras drops the old connection and store and starts again
    // from CameraConnecting. The config is read before remember because a composition local can
    // only be read in composable code, not inside the remember lambda.
    val state = remember(cameraId) {
        val connection = mutableStateOf<CameraConnection>(CameraConnecting)
        CameraPreviewState(connection, SnapshotCameraState(JvmFileStore(config), connection, snapshot, Dispatchers.IO))
    }
    // Runs connect once per state. If the composable leaves before connect returns, the effect is
    // cancelled and the state stays connecting.
    LaunchedEffect(state) { state.connected(connect()) }
    return state
}

/** The camera's snapshots, or why it could not be reached; a tap asks [onRetry] to try again. */
@Composable
fun CameraPreview(
    state: CameraPreviewState,
    onCapture: (CaptureResponse?) -> Unit,
    onRetry: () -> Unit,
    shape: Shape,
    modifier: Modifier,
) {
    // The error slot shows the failure message in the theme's error colour.
    RemoteCameraPreview(modifier.clip(shape), state.camera, onRetry, Color.Black) { error ->
        Text(error.message, color = MaterialTheme.colorScheme.error)
    }
}
