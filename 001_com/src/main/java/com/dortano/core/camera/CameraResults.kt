package com.dortano.core.camera

import com.dortano.core.model.IpCameraId
import com.dortano.core.model.Picture
import kotlinx.serialization.Serializable

/** An IP camera as set up on this device: where its stream and snapshots are, and its credentials. */
@Serializable
data class IPCameraSettings(
    val cameraId: IpCameraId,
    val name: String,
    /** "onvif" for a camera found by discovery, else null. */
    val serviceType: String?,
    /** The discovered camera's endpoint id. */
    val serviceName: String?,
    val streamUrl: String?,
    val snapshotUrl: String?,
    val username: String?,
    val password: String?,
) {
    val id: IpCameraId get() = cameraId
}

/** A camera that answered discovery on the local network. */
data class DiscoveredCamera(
    val id: String,
    val friendlyName: String?,
    val addresses: List<String>,
)

/** How taking a picture or reaching a camera ended. */
sealed interface CameraResult {
    data class CapturedPicture(val picture: Picture) : CameraResult

    data object Cancelled : CameraResult
}

data class CameraError(val message: String, val cause: Throwable? = null) : CameraResult

/** The state of the connection to an IP camera, as its preview shows it. */
sealed interface CameraConnection

data object CameraConnecting : CameraConnection

data class CameraConnected(
    val streamUrlWithCredentials: String?,
    val snapshotUrl: String?,
    val username: String?,
    val password: String?,
) : CameraConnection, CameraResult

data class CameraConnectionError(val message: String) : CameraConnection

sealed interface SnapshotResult {
    class Snapshot(val bytes: ByteArray) : SnapshotResult

    data class Failed(val message: String) : SnapshotResult
}
