/*
 * Backs the screen that edits one IP camera's settings. On creation it loads the stored settings
 * into a state flow and copies them into Compose text states. save() writes the edited fields back
 * in a coroutine kept as connectJob, and connect() waits for that job first, so a connection test
 * after saving uses the new values. The retry and saving flags are plain state the caller toggles,
 * and save() raises retryCount while a retry is pending.
 */
package com.dortano.compose.screens.ipcameraedit

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.core.camera.CameraRepository
import com.dortano.core.camera.CameraConnection
import com.dortano.core.camera.CameraResult
import com.dortano.core.camera.SnapshotResult
import com.dortano.core.camera.IPCameraSettings
import com.dortano.core.model.IpCameraId
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metro.ContributesIntoMap
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CameraSettingsViewModel @AssistedInject internal constructor(
    private val cameraService: CameraRepository,
    @Assisted val cameraId: IpCameraId,
) : ViewModel() {

    /**
     * Stays null until loading finishes, and stays null if the repository has no stored settings,
     * in which case save() sends null service type and name.
     */
    private val settingsFlow: MutableStateFlow<IPCameraSettings?> = MutableStateFlow(null)
    val settings = settingsFlow.asStateFlow()

    val name = mutableStateOf("")
    val streamUrl = mutableStateOf("")
    val snapshotUrl = mutableStateOf("")
    val username = mutableStateOf("")
    val password = mutableStateOf("")
    val retryPending = mutableStateOf(false)
    val retryCount = mutableStateOf(0)
    val saving = mutableStateOf(false)
    private var connectJob: Job? = null

    init {
        // Load the stored settings and fill the editable fields with them
        viewModelScope.launch {
            cameraService.loadSettings(cameraId)?.let { settings ->
                settingsFlow.value = settings
                name.value = settings.name
                // Optional stored fields that are null appear as empty strings in the editor.
                streamUrl.value = settings.streamUrl.orEmpty()
                snapshotUrl.value = settings.snapshotUrl.orEmpty()
                username.value = settings.username.orEmpty()
                password.value = settings.password.orEmpty()
            }
        }
    }

    fun save() {
        saving.value = false
        if (retryPending.value) {
            retryCount.value++
        }

        // The job is kept so that connect() can wait for this write to finish.
        connectJob = viewModelScope.launch {
            // Blank or whitespace-only input is stored as null rather than as text, so "  "
            // becomes null.
            val username = if (username.value.isNotBlank()) {
                username.value
            } else {
                null
            }
            val password = if (password.value.isNotBlank()) {
                password.value
            } else {
                null
            }
            cameraService.saveSettings(
                IPCameraSettings(
                    cameraId = cameraId,
                    name = name.value,
                    serviceType = settings.value?.serviceType,
                    serviceName = settings.value?.serviceName,
                    streamUrl = streamUrl.value,
                    snapshotUrl = snapshotUrl.value,
                    username = username,
                    password = password,
                )
            )
        }
    }

    /**
     * Each call adds one to the count, and a save() made while the retry is still pending adds one
     * more.
     */
    fun scheduleRetry() {
        retryCount.value++
        retryPending.value = true
    }

    fun cancelRetry() {
        retryPending.value = false
    }

    fun beginSaving() {
        saving.value = true
    }

    suspend fun connect(): CameraResult {
        // Does nothing when no save has run yet; otherwise it waits for the most recent save's
        // write.
        connectJob?.join()
        // Makes a single attempt, since retries are handled by the caller.
        return cameraService.connect(cameraId, retryIfFailed = false)
    }

    /** One picture from the connected camera, for the test preview. */
    suspend fun snapshot(connection: CameraConnection): SnapshotResult = cameraService.snapshot(connection)

    suspend fun forgetCamera() {
        cameraService.forget(cameraId)
    }

    /**
     * The factory is contributed to the session-scoped map under its own class as the key, and it
     * supplies the camera id when the view model is created.
     */
    @AssistedFactory
    @ManualViewModelAssistedFactoryKey(CameraSettingsViewModelFactory::class)
    @ContributesIntoMap(SessionScope::class)
    interface CameraSettingsViewModelFactory : ManualViewModelAssistedFactory {
        fun create(cameraId: IpCameraId): CameraSettingsViewModel
    }
}
