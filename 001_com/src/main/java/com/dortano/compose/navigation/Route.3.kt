package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.CameraPurpose
import com.dortano.core.model.CarrierId
import kotlinx.serialization.Serializable

/**
 * Type-safe, serializable routes for the Nav3 back stack.
 */
@Serializable
sealed class Route : NavKey {
    /**
     * The camera surface, shown fullscreen.
     *
     * [cameraPurpose] tells the camera screen what the capture is for;
     * [returnKey] is passed along for the capturing screen.
     */
    @Serializable
    data class Camera(
        val cameraPurpose: CameraPurpose,
        val returnKey: String?,
        // Whether the viewfinder reads the license barcode.
        val readsLicenseBarcode: Boolean = false,
    ) : Route() {
        override val isFullscreen get() = true
    }

    /**
     * Camera settings take no arguments, so a data object suffices; its equality and toString stay
     * stable across back stack restores, and serialization writes only the type with no fields.
     */
    @Serializable
    data object CameraSettings : Route()

    /** Carrier edit route with an optional carrier id. */
    @Serializable
    data class CarrierEdit(
        val id: CarrierId?,
    ) : Route()

    /** Carrier picker route. */
    @Serializable
    data object CarrierSelect : Route()

}
