/*
 * Backs the scale screen: when created, it picks the camera for scale capture, loads the stored
 * scale connection and publishes readiness flags as state flows. connectCamera turns the chosen
 * camera id into a connection result, and snapshot passes that connection back to the repository.
 * observeScaleEvents wraps the event stream for the stored connection and shows a message for
 * errors and for the first connect. The init coroutine fills scaleConnection asynchronously, so
 * observeScaleEvents called before it finishes passes null.
 */
package com.dortano.compose.screens.scale

import com.dortano.compose.util.textMessage
import com.dortano.compose.util.resourceMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.scale_connected
import com.dortano.compose.util.MessageSink
import com.dortano.core.camera.CameraError
import com.dortano.core.camera.CameraRepository
import com.dortano.core.camera.CameraConnection
import com.dortano.core.camera.CameraResult
import com.dortano.core.camera.SnapshotResult
import com.dortano.core.data.scale.ScaleEventSource
import com.dortano.core.model.CameraId
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.DisabledCameraId
import com.dortano.core.model.IpCameraId
import com.dortano.core.model.ScaleConnection
import com.dortano.core.network.scale.ScaleAvailability
import com.dortano.core.network.scale.ScaleEvent
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@Inject
class ScaleViewModel(
    private val cameraConnector: CameraRepository,
    private val scaleManager: PreferenceManager,
    private val preferences: ScaleEventSource,
    private val messenger: MessageSink,
) : ViewModel(){

    private val logger = Logger.withTag("ScaleViewModel")

    /**
     * Written only by the init coroutine and read by observeScaleEvents at call time.
     */
    private var scaleConnection: ScaleConnection? = null

    private val selectedCamera = MutableStateFlow<CameraId>(DisabledCameraId)
    val cameraId: StateFlow<CameraId> = selectedCamera.asStateFlow()

    private val remoteCameraAvailable = MutableStateFlow(false)
    val remoteCameraAvailableState: StateFlow<Boolean> = remoteCameraAvailable.asStateFlow()

    private val scaleReady = MutableStateFlow(false)
    val scaleReadyState: StateFlow<Boolean> = scaleReady.asStateFlow()

    init {
        viewModelScope.launch {
            selectedCamera.value = cameraConnector.resolve(CameraPurpose.ScaleCapture)
            scaleConnection = scaleManager.fetchScaleConnection()

            // Ready needs both platform availability and a loaded connection, so a null connection
            // gives false.
            scaleReady.value = ScaleAvailability.isAvailable() && scaleConnection != null
            // cameraId mirrors selectedCamera, which was set at the start of this coroutine.
            remoteCameraAvailable.value = scaleManager.isRemoteCameraEnabled() && cameraId.value !is DisabledCameraId
        }
    }

    /**
     * Only an IpCameraId is connected; a DisabledCameraId or any other id, or a null from connect,
     * falls through to the CameraError.
     */
    suspend fun connectCamera(): CameraResult {
        cameraId.value.let {
            if (it is IpCameraId) {
                logger.i("getting connection for camera: $it")
                // The inner it is the connection and shadows the camera id; a non-null connection
                // returns from connectCamera itself.
                cameraConnector.connect(it)?.let { return it }
            }
        }
        return CameraError("No remote camera specified")
    }

    /** Fetches a snapshot from the connected scale camera. */
    suspend fun snapshot(connection: CameraConnection): SnapshotResult = cameraConnector.snapshot(connection)

    fun observeScaleEvents(): Flow<ScaleEvent> {
        // Only the first connection of this flow is announced.
        var connected = false
        // The connected flag is created once per call, so every collection of the same returned
        // flow shares it.
        return preferences.observe(scaleConnection).onEach { event ->
            when (event) {
                is ScaleEvent.ScaleError -> {
                    messenger.show(textMessage("Scale error: ${event.message()}"))
                }
                is ScaleEvent.ScaleConnected -> if (!connected) {
                    connected = true
                    messenger.show(resourceMessage(Res.string.scale_connected))
                }
            }
        }
    }
}
