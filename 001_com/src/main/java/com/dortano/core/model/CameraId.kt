package com.dortano.core.model

import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The camera a purpose uses: a configured IP camera, a camera attached to the device, or none. */
@Serializable
sealed interface CameraId

@Serializable
@SerialName("ip")
data class IpCameraId(val value: Uuid = Uuid.random()) : CameraId {
    override fun toString(): String = value.toString()
}

@Serializable
@SerialName("device")
data class DeviceCameraId(val name: String) : CameraId

@Serializable
@SerialName("disabled")
data object DisabledCameraId : CameraId
