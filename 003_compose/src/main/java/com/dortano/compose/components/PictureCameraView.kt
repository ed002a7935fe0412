/*
 * Shows either a live camera or a list of pictures inside one centered box, chosen by the
 * remembered state's cameraVisible flag. A capture click runs the suspend action on a coroutine
 * scope tied to this composition, passing the state's current picture, and then tells the state
 * the capture finished. The working flag keeps captures from overlapping. Picture controls pass
 * selection on to the caller or to the state.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import co.touchlab.kermit.Logger
import com.dortano.compose.components.camera.CameraState
import com.dortano.compose.components.camera.CameraView
import com.dortano.core.model.Picture
import kotlinx.coroutines.launch

@Composable
fun PictureCameraView(
    modifier: Modifier,
    pictures: List<Picture>,
    camera: CameraState?,
    action: suspend (Picture) -> Unit,
    onForward: (String) -> Unit,
    onPictureSelected: (Picture) -> Unit,
) {
    val state =
        remember(pictures.isEmpty()) {
            PictureCameraState(pictures.isEmpty())
        }
    val scope = rememberCoroutineScope()
    // Keeps a second capture from starting while one is still running.
    val working = remember { mutableStateOf(false) }

    fun launchPictureCapture() {
        if (!working.value) {
            working.value = true
            scope.launch {
                // The action runs first and onCaptured runs only if the action returns without
                // throwing.
                try {
                    action(state.pictureState.value)
                    state.onCaptured()
                } finally {
                    // Resetting here, even when the action fails or is cancelled, means a later
                    // click can still start a capture.
                    working.value = false
                }
            }
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (state.cameraVisible.value) {
            // If camera is null while cameraVisible is true, the box renders nothing.
            camera?.let {
                Logger.d { "showing camera" }

                CameraView(
                    cameraState = camera,
                    takePictureIcons = PictureIcons.cameraIcons(),
                    onExitClick = { onForward(it) },
                    onCaptureClick = { launchPictureCapture() },
                    shape = MaterialTheme.shapes.medium,
                )
            }
        } else {
            Logger.d { "showing pictures: $pictures" }

            PictureListView(
                modifier = Modifier.align(Alignment.Center),
                pictures = pictures,
                contentScale = ContentScale.FillHeight,
                mainControls = { IconButton(onClick = { onPictureSelected(it) }, content = PictureIcons.pictureSelectedIcon()) },
                secondaryControls = {
                    IconButton(onClick = { state.resetPictures() }, content = PictureIcons.resetPicturesIcon())
                    IconButton(onClick = { state.selectPicture(it) }, content = PictureIcons.selectPictureIcon())
                },
                shape = MaterialTheme.shapes.small,
                spaceBetween = 2.dp,
            )
        }
    }
}
