package com.dortano.core.model

import kotlinx.serialization.Serializable

/** What a camera is used for; its camera setting is stored under [key]. */
@Serializable
enum class CameraPurpose(val key: String) {
    ScaleCapture("ScaleCapture"),
    LicenseCapture("LicenseCapture"),
    VehicleCapture("VehicleCapture"),
}
