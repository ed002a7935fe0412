package com.dortano.compose.screens.cameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.core.camera.CameraRepository
import dev.zacsweers.metro.Inject
import com.dortano.core.camera.IPCameraSettings
import com.dortano.core.model.IpCameraId
import dev.zacsweers.metro.Provider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

@Inject
class CameraListViewModel(private val cameraRepository: CameraRepository) : ViewModel() {

    data class CameraProperties(
        val id: IpCameraId,
        val name: String,
        val onvifId: String?,
        val settings: IPCameraSettings?,
        val discovered: Boolean
    )

    // true while no selection or creation is in progress
    private val _busy = MutableStateFlow(true)
    val busy: StateFlow<Boolean> = _busy

    private val settingsList = cameraRepository.settings()
    private val discoveryEnabled = MutableStateFlow(false)

    /**
     * transformLatest cancels the running discovery when it is switched off, and the empty list
     * lets combine emit saved cameras before discovery ever runs.
     */
    private val discoveredProperties = discoveryEnabled
        .transformLatest { enabled ->
            emitAll(if (enabled) cameraRepository.discover() else flowOf(emptyList()))
        }

    // Saved cameras first, then discovered cameras that are not saved yet
    val cameras =
        combine(settingsList, discoveredProperties) { loadedSettings, discoveredCameras ->
            val fromSettings = loadedSettings.map { settings ->
                val onvifId = settings.serviceName
                // Only saved onvif entries can be marked discovered, and only while discovery
                // reports the same id.
                if (settings.serviceType == "onvif" && onvifId != null) {
                    CameraProperties(
                        settings.id, settings.name, onvifId, settings,
                        discoveredCameras.any { it.id == onvifId })
                } else {
                    CameraProperties(settings.id, settings.name, null, settings, false)

                }
            }
            // A discovered camera whose id matches a saved serviceName is shown once, as the saved
            // entry, not twice.
            val fromDiscovery =
                discoveredCameras.filter { loadedSettings.none { settings -> settings.serviceName == it.id } }
                    .map { ipCameraProperties ->
                        CameraProperties(
                            IpCameraId(),
                            ipCameraProperties.friendlyName ?: ipCameraProperties.id,
                            ipCameraProperties.id,
                            null,
                            true
                        )
                    }

            fromSettings + fromDiscovery
        }

    fun setDiscoveryEnabled(enabled: Boolean) {
        discoveryEnabled.value = enabled
    }

    fun selectCamera(camera: CameraProperties, onSelected: (IpCameraId) -> Unit) {
        // _busy is true when idle, so a second selection started before the first finishes is
        // ignored rather than queued.
        if (_busy.value) {
            _busy.value = false
            viewModelScope.launch {
                try {
                    // A discovered camera has no settings yet, so it is saved as an onvif camera
                    // before its id is handed on.
                    val settings = camera.settings
                        ?: IPCameraSettings(
                            camera.id,
                            camera.name,
                            "onvif",
                            camera.onvifId,
                            null,
                            null,
                            null,
                            null
                        ).also { cameraRepository.add(it) }
                    onSelected(settings.id)
                } finally {
                    // Restoring in finally keeps the list usable even if add throws or the
                    // coroutine is cancelled.
                    _busy.value = true
                }
            }
        }
    }

    suspend fun createCamera(): IpCameraId? {
        // A call made while a selection or creation is running returns null without creating
        // anything.
        return if (_busy.value) {
            _busy.value = false
            try {
                // Tries the lowest free suffix: if "camera" and "camera1" exist, the new name is
                // "camera2".
                var suffix = 0
                while (cameraRepository.findByName(nextCameraName(suffix)) != null) {
                    suffix++
                }
                val create =
                    IPCameraSettings(IpCameraId(), nextCameraName(suffix), null, null, null, null, null, null)
                cameraRepository.add(create)
                create.id
            } finally {
                _busy.value = true
            }
        } else {
            null
        }
    }

    /**
     * Suffix 0 gives "camera", 3 gives "camera3".
     */
    private fun nextCameraName(suffix: Int) =
        "camera" + if (suffix == 0) {
            ""
        } else {
            suffix.toString()
        }

    class CameraListViewModelFactory private constructor(private val provider: Provider<CameraRepository>) :
        dev.zacsweers.metro.internal.Factory<CameraListViewModel> {
        override fun invoke(): CameraListViewModel = createViewModel(provider.invoke())
        companion object {
            @JvmStatic
            fun createFactory(provider: Provider<CameraRepository>) = CameraListViewModelFactory(provider)

            @JvmStatic
            fun createViewModel(repository: CameraRepository): CameraListViewModel {
                return CameraListViewModel(repository)
            }
        }
    }
}
