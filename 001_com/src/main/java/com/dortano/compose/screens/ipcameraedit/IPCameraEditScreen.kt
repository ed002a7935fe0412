/*
 * Edits one IP camera's settings and lets the user test the connection with a live preview. Each
 * text field writes its new value into the view model's state and calls save on every change, so
 * there is no separate save step. The check action calls connect and then leaves the screen.
 * CameraTest reads retryPending, retryCount, saving and the credentials from the same view model
 * to choose between a preview, a missing-credentials warning or nothing. Its button switches
 * between scheduleRetry and cancelRetry.
 */
package com.dortano.compose.screens.ipcameraedit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.camera.CameraPreview
import com.dortano.compose.components.camera.rememberCameraPreviewState
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.auto_detected
import com.dortano.compose.generated.resources.camera_credentials_missing_message
import com.dortano.compose.generated.resources.camera_credentials_missing_title
import com.dortano.compose.generated.resources.camera_test_start
import com.dortano.compose.generated.resources.camera_test_stop
import com.dortano.compose.generated.resources.ic_warning
import com.dortano.compose.generated.resources.ip_camera_edit_title
import com.dortano.compose.generated.resources.ip_camera_name
import com.dortano.compose.generated.resources.ip_camera_onvif_service
import com.dortano.compose.generated.resources.ip_camera_password
import com.dortano.compose.generated.resources.ip_camera_snapshot_url
import com.dortano.compose.generated.resources.ip_camera_stream_url
import com.dortano.compose.generated.resources.ip_camera_username
import com.dortano.compose.generated.resources.password_not_set
import com.dortano.compose.generated.resources.password_set
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import me.zhanghai.compose.preference.Preference
import me.zhanghai.compose.preference.ProvidePreferenceTheme
import me.zhanghai.compose.preference.TextFieldPreference
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The whole screen reads all its values from the view model, so edits made here show up in the
 * summaries on the next recomposition.
 */
@Composable
fun IPCameraEditScreen(
    viewModel: CameraSettingsViewModel,
    navigateBack: () -> Unit,
) {
    // This scope is cancelled when the screen leaves composition, so a connect still running at
    // that point is cancelled and navigateBack is never reached.
    val scope = rememberCoroutineScope()
    ScreenScaffold(
        stringResource(Res.string.ip_camera_edit_title),
        navigateBack,
        actions = {
            IconButton(onClick = {
                scope.launch {
                    // connect finishes before navigateBack runs, because both are in one
                    // coroutine; the screen stays open while it is in progress.
                    viewModel.connect()
                    navigateBack()
                }
            }) {
                Icon(Icons.Default.Check, contentDescription = null)
            }
        },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            // The test block sits above the fields, so the preview or warning is the first thing
            // shown and scrolls away with the form.
            CameraTest(viewModel)
            ProvidePreferenceTheme {
                // The value is trimmed before it is stored, so "  Garage " is saved as "Garage".
                // The summary then shows the trimmed form, not what was typed.
                TextFieldPreference(
                    value = viewModel.name.value,
                    onValueChange = {
                        viewModel.name.value = it.trim()
                        viewModel.save()
                    },
                    title = { Text(stringResource(Res.string.ip_camera_name)) },
                    textToValue = { it },
                    summary = { Text(viewModel.name.value) },
                )

                // The username is trimmed like the name; a value of only spaces becomes blank and
                // makes CameraTest show the credentials warning.
                TextFieldPreference(
                    value = viewModel.username.value,
                    onValueChange = {
                        viewModel.username.value = it.trim()
                        viewModel.save()
                    },
                    title = { Text(stringResource(Res.string.ip_camera_username)) },
                    textToValue = { it },
                    summary = { Text(viewModel.username.value) },
                )

                // The password is stored exactly as typed, without trimming, so leading or
                // trailing spaces become part of it. The custom text field masks the input while
                // it is edited.
                TextFieldPreference(
                    value = viewModel.password.value,
                    onValueChange = {
                        viewModel.password.value = it
                        viewModel.save()
                    },
                    title = { Text(stringResource(Res.string.ip_camera_password)) },
                    textToValue = { it },
                    // The password itself is never shown, only whether one is set.
                    summary = {
                        if (viewModel.password.value.isNotBlank()) {
                            Text(stringResource(Res.string.password_set))
                        } else {
                            Text(stringResource(Res.string.password_not_set))
                        }
                    },
                    textField = { value, onValueChange, _ ->
                        TextField(
                            value,
                            onValueChange,
                            visualTransformation = PasswordVisualTransformation(),
                        )
                    },
                )

                // settings is null until the flow provides a value; serviceName is null then, and
                // both URL summaries and the service row react to it.
                val settings by viewModel.settings.collectAsState()
                val serviceName = settings?.serviceName

                // The summary has three cases. A non-blank URL shows the URL. A blank URL with a
                // known service name shows the auto-detected label. A blank URL with no service
                // name shows no summary at all. For example, streamUrl "" with serviceName "cam1"
                // gives the auto-detected label.
                TextFieldPreference(
                    value = viewModel.streamUrl.value,
                    onValueChange = {
                        viewModel.streamUrl.value = it.trim()
                        viewModel.save()
                    },
                    title = { Text(stringResource(Res.string.ip_camera_stream_url)) },
                    textToValue = { it },
                    summary = {
                        if (viewModel.streamUrl.value.isNotBlank()) {
                            Text(viewModel.streamUrl.value)
                        } else {
                            serviceName?.let { Text(stringResource(Res.string.auto_detected)) }
                        }
                    },
                )

                // The snapshot URL uses the same trimming and the same three-way summary as the
                // stream URL, based on the same serviceName.
                TextFieldPreference(
                    value = viewModel.snapshotUrl.value,
                    onValueChange = {
                        viewModel.snapshotUrl.value = it.trim()
                        viewModel.save()
                    },
                    title = { Text(stringResource(Res.string.ip_camera_snapshot_url)) },
                    textToValue = { it },
                    summary = {
                        if (viewModel.snapshotUrl.value.isNotBlank()) {
                            Text(viewModel.snapshotUrl.value)
                        } else {
                            serviceName?.let { Text(stringResource(Res.string.auto_detected)) }
                        }
                    },
                )

                // The comparison is exact and case-sensitive, so only serviceType "onvif" with a
                // non-null name adds this read-only row.
                if (settings?.serviceType == "onvif" && serviceName != null) {
                    Preference(
                        title = { Text(stringResource(Res.string.ip_camera_onvif_service)) },
                        summary = { Text(serviceName) },
                    )
                }
            }
        }
    }
}

/**
 * Shows one of three states above the fields: the live preview while a retry is pending, a warning
 * when credentials are missing, or nothing. The button below always appears.
 */
@Composable
private fun CameraTest(
    viewModel: CameraSettingsViewModel,
) {
    // retryPending drives both the preview box and the button, which stops the preview while it
    // shows and starts a test otherwise.
    val retryPending = viewModel.retryPending.value
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        if (retryPending) {
            // Width is capped at 480dp and the height follows 16:9, so at full cap the box is 480
            // by 270dp. It stays black until the preview draws.
            Box(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .aspectRatio(ratio = 16f / 9f)
                    .background(color = Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // Changing retryCount throws away the remembered preview state and its
                // LaunchedEffect, so each new key builds a fresh preview and waits for readiness
                // again.
                key(viewModel.retryCount.value) {
                    // The preview gets the camera id plus the view model's connect and snapshot
                    // functions, so it drives the connection with the same calls as the check
                    // action.
                    val state = rememberCameraPreviewState(
                        viewModel.cameraId, viewModel::connect, viewModel::snapshot
                    )

                    // Once the preview reports ready, let the view model continue.
                    LaunchedEffect(state) {
                        // first suspends until isReady turns true and then returns, so beginSaving
                        // runs at most once per key. If the preview never becomes ready, the
                        // effect is cancelled with the key or when retryPending drops, and
                        // beginSaving is never called.
                        snapshotFlow { state.isReady }.first { it }
                        viewModel.beginSaving()
                    }

                    // Both callback arguments are empty lambdas, so only isReady from this preview
                    // feeds back into the view model.
                    CameraPreview(
                        state,
                        { },
                        { },
                        RectangleShape,
                        Modifier.fillMaxSize(),
                    )
                }
            }
            // The spacer separates the preview from the button. When neither branch shows, no
            // spacer is added and the button sits right at the top padding.
            Spacer(modifier = Modifier.height(8.dp))
        } else if (!viewModel.saving.value && (viewModel.username.value.isBlank() || viewModel.password.value.isBlank())) {

            // The warning appears only when no retry is pending, saving is false, and the username
            // or password is blank. For example, username "admin" with an empty password shows it,
            // but once saving is true it stays hidden.
            Row(
                modifier = Modifier.widthIn(max = 480.dp),

                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier,
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(modifier = Modifier.width(16.dp))
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        stringResource(Res.string.camera_credentials_missing_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(Res.string.camera_credentials_missing_message),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // The same button stops a pending test or starts a new one. Its label uses the same
        // retryPending value read at the top, so the label and the action always match.
        OutlinedButton(
            onClick = if (retryPending) viewModel::cancelRetry else viewModel::scheduleRetry,
        ) { Text(stringResource(if (retryPending) Res.string.camera_test_stop else Res.string.camera_test_start)) }
    }
}
