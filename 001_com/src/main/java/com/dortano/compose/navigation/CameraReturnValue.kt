/*
 * Serializable holder of a nullable key, a required path, a cropped flag defaulting to false, and
 * an optional barcode.
 */
package com.dortano.compose.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CameraReturnValue(
    val key: String?,
    val path: String,
    val cardCropped: Boolean = false,
    val barcode: String? = null
)
