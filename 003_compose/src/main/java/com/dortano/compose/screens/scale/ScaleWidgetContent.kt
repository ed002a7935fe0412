/*
 * Renders the picture area of a scale widget. When the style asks for pictures, it shows a
 * PictureCameraView padded 8 dp vertically; otherwise it shows an empty Spacer that still carries
 * the given modifier. The constructor holds every dependency, and invoke wires them into the
 * view's callbacks. Capture requests go to capturePicture, taken pictures go to onPictureCaptured,
 * and removals go to onDismiss.
 */
package com.dortano.compose.screens.scale

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.touchlab.kermit.Logger

import com.dortano.compose.components.PictureCameraView
import com.dortano.compose.components.camera.CameraState
import com.dortano.core.navigation.edit.PackageEditNavigationHandle
import com.dortano.core.navigation.edit.SelectableOption

class ScaleWidgetContent(
    private val style: ScaleWidgetStyle,
    private val pictures: List<SelectedItemPicture>,
    private val cameraComponent: CameraState,
    private val navigationHandle: PackageEditNavigationHandle,
    private val cameraContent: @Composable (modifier: Modifier) -> Unit,
    private val option: SelectableOption,
    private val onPictureCaptured: (String) -> Unit,
    private val onDismiss: (String) -> Unit,
) {
    /**
     * Passes one string on to the given callback; the taken-picture event uses it to reach
     * onPictureCaptured.
     */
    private fun notifyString(callback: Function1<String, Unit>, value: String) {
        callback.invoke(value)
    }

    @Composable
    operator fun invoke(modifier: Modifier) {
        // The log line is inside a lambda, so the message string is built only when Kermit's debug
        // level is active.
        Logger.d { "Style: $style" }
        if (style.showPicture) {
            Logger.d { "showing picture/camera" }
            val pictureModifier =
                modifier.padding(vertical = 8.dp)
            // Each capture request is handed to capturePicture with all the held state, including
            // onPictureCaptured, so that function decides what gets reported.
            val captureAction: suspend (Any) -> Unit = { capture -> capturePicture(
                capture,
                navigationHandle,
                cameraComponent,
                cameraContent,
                pictures,
                option,
                onPictureCaptured
            ) }
            val onCapture: (String) -> Unit = { notifyString(onPictureCaptured, it) }
            PictureCameraView(
                modifier = pictureModifier,
                pictures = pictures,
                cameraState = cameraComponent,
                onCapturePicture = captureAction,
                onTakePicture = onCapture,
                onRemovePicture = onDismiss
            )
        } else {
            // The caller's modifier is still applied, so any size it sets is reserved even when no
            // picture area is shown.
            Spacer(modifier)
        }
    }
}
