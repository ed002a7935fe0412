/*
 * Resolves a camera through the view model, keeps the result in a connection state shared with a
 * SnapshotCameraState, and shows either the resolve error or the live preview. A retry raises an
 * attempt counter, which reruns the resolve effect. The capture button stores the picture under a
 * fresh random file key. When capture answers null, onCaptured gets that file's path together with
 * returnKey; a CaptureFailure goes to the view model as a text message. The button is disabled
 * while an error is shown.
 */
package com.dortano.compose.screens.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.camera.CaptureFailure
import com.dortano.compose.components.camera.RemoteCameraPreview
import com.dortano.compose.components.camera.SnapshotCameraState
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cameraTitle
import com.dortano.compose.navigation.CameraReturnValue
import com.dortano.compose.util.LocalAppConfig
import com.dortano.compose.util.textMessage
import com.dortano.core.camera.CameraConnected
import com.dortano.core.camera.CameraConnecting
import com.dortano.core.camera.CameraConnection
import com.dortano.core.camera.CameraError
import com.dortano.core.files.JvmFileStore
import com.dortano.core.model.FileKey
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the camera resolved for the route's purpose and captures a picture from it. The captured
 * file goes back to the calling screen under [returnKey]; a failed capture is reported as a
 * message and the camera stays open.
 */
@Composable
fun CameraScreen(
    viewModel: CameraViewModel,
    returnKey: String?,
    onCaptured: (CameraReturnValue) -> Unit,
    navigateBack: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val config = LocalAppConfig.current
    // Rebuilt only when the app config changes. The same store names the capture key and later
    // turns it into a path, so the path handed back is the file that capture wrote.
    val fileStore = remember(config) { JvmFileStore(config) }
    // Starts as connecting and is changed only by the resolve effect below, and only to a
    // connected camera. Errors are kept apart in error instead of in this state.
    val connection = remember { mutableStateOf<CameraConnection>(CameraConnecting) }
    // While non-null, the error view replaces the whole preview and the capture button is
    // disabled.
    var error by remember { mutableStateOf<CameraError?>(null) }
    // Raised by a retry, so the camera is resolved again.
    var attempt by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Reruns when the route's camera id changes or a retry raises attempt. A connected result
    // clears any earlier error. An error is stored, but the connection keeps its last value. Any
    // other result changes nothing, so the current view stays as it is.
    LaunchedEffect(uiState.cameraId, attempt) {
        when (val result = viewModel.resolveCamera()) {
            is CameraConnected -> {
                error = null
                connection.value = result
            }
            is CameraError -> error = result
            else -> Unit
        }
    }
    // Built once per view model and holding the connection by reference, so later resolves reach
    // it without a rebuild. Snapshots come from the view model, and the state is given the IO
    // dispatcher.
    val cameraState = remember(viewModel) { SnapshotCameraState(fileStore, connection, viewModel::snapshot, Dispatchers.IO) }

    ScreenScaffold(title = stringResource(Res.string.cameraTitle), navigateBack = navigateBack) {
        Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.Center) {
            // Copied to a local so the null check smart-casts, since error is a delegated var.
            val currentError = error
            if (currentError != null) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CameraScreenSingletons.largeIconContent()
                    CameraScreenSingletons.errorContent(currentError)
                }
            } else {
                // A retry from the preview only raises attempt; the effect above then resolves the
                // camera again.
                RemoteCameraPreview(
                    modifier = Modifier.fillMaxSize(),
                    cameraState = cameraState,
                    onRetry = { attempt++ },
                    backgroundColor = MaterialTheme.colorScheme.surface,
                    content = { Text(it.message) },
                )
            }
        }
        ActionButton(
            label = CameraScreenSingletons.cameraIconContent,
            onClick = {
                scope.launch {
                    // Each capture gets a new random name, so it does not reuse the file of an
                    // earlier capture.
                    val key = FileKey("${Uuid.random()}.jpg")
                    // A null response means the picture was stored, and the caller then gets its
                    // path. On a failure the message is shown and the screen stays open.
                    when (val response = cameraState.capture(key)) {
                        null -> onCaptured(CameraReturnValue(returnKey, fileStore.fileFor(key).path))
                        is CaptureFailure -> viewModel.handleEvent(textMessage(response.message))
                    }
                }
            },
            enabled = error == null,
        )
    }
}
