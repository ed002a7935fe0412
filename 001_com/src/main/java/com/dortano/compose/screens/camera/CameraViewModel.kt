/*
 * Drives the camera screen by resolving which camera to use from the purpose given at creation and
 * exposing it as UI state. Snapshot and remote-resolution requests go to the repository, and
 * snackbar events are logged and then passed on to the message sink.
 */
package com.dortano.compose.screens.camera

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarMessage
import com.dortano.core.camera.CameraConnection
import com.dortano.core.camera.CameraError
import com.dortano.core.camera.CameraRepository
import com.dortano.core.camera.CameraResult
import com.dortano.core.camera.SnapshotResult
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.IpCameraId
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The purpose comes from the assisted Factory at creation time, while the repository and message
 * sink are injected.
 */
class CameraViewModel @AssistedInject constructor(
    private val cameraController: CameraRepository,
    private val errorReporter: MessageSink,
    @Assisted purpose: CameraPurpose,
) : ViewModel() {
    private val logger = Logger.withTag("CameraViewModel")
    private val mutableUiState = MutableStateFlow(CameraUiState())
    val uiState = mutableUiState.asStateFlow()

    /**
     * Resolution runs asynchronously, so uiState holds the default DisabledCameraId until resolve
     * returns and replaces it.
     */
    init {
        viewModelScope.launch {
            mutableUiState.update {
                it.copy(cameraId = cameraController.resolve(purpose))
            }
        }
    }

    /**
     * An IpCameraId is resolved remotely. Any other id, including null or the default before init
     * finishes, gives CameraError("No remote camera specified"), as does a null remote result.
     */
    suspend fun resolveCamera(): CameraResult {
        val cameraId = uiState.value.cameraId
        return when (cameraId) {
            is IpCameraId -> cameraController.resolveRemote(cameraId)
            else -> null
        } ?: CameraError("No remote camera specified")
    }

    /** Fetches a snapshot from the connected camera. */
    suspend fun snapshot(connection: CameraConnection): SnapshotResult = cameraController.snapshot(connection)

    /**
     * Every event is logged at debug level before it is shown.
     */
    fun handleEvent(event: SnackbarMessage) {
        logger.d { "$event" }
        errorReporter.show(event)
    }

    /**
     * Callers must create this view model through create, because the purpose is not available
     * from the dependency graph.
     */
    @AssistedFactory
    interface Factory : ManualViewModelAssistedFactory {
        fun create(purpose: CameraPurpose): CameraViewModel
    }
}
