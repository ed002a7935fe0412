package com.dortano.compose.screens.usersettings

import com.dortano.compose.components.SpacedColumn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.HandleMessageEffect
import com.dortano.compose.components.PasswordTextField
import com.dortano.compose.components.PictureView
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.CheckboxSetting
import com.dortano.compose.components.FormTextField
import com.dortano.compose.util.createBitmap
import com.dortano.compose.util.rememberRandomImagePath
import com.dortano.compose.util.saveJpeg
import com.dortano.compose.theme.screenPadding
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.back
import com.dortano.compose.generated.resources.clear
import com.dortano.compose.generated.resources.no_signature
import com.dortano.compose.generated.resources.save
import com.dortano.compose.generated.resources.signature_label
import com.dortano.compose.generated.resources.signature_pad_hint
import com.dortano.compose.generated.resources.user_email
import com.dortano.compose.generated.resources.user_name
import com.dortano.compose.generated.resources.user_password
import com.dortano.compose.generated.resources.user_settings_title
import com.dortano.compose.generated.resources.user_title
import com.dortano.core.model.UserRole
import com.dortano.core.navigation.usersettings.UserSettingsComponent
import com.seanproctor.signaturepad.SignaturePad
import com.seanproctor.signaturepad.rememberSignaturePadState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import org.jetbrains.compose.resources.stringResource

@Composable
fun UserSettingsScreen(navigator: UserSettingsComponent, onBack: () -> Unit) {
    val snackbarHostState = remember { SnackbarHostState() }
    ScreenScaffold(
        title = stringResource(Res.string.user_settings_title),
        snackbarHostState = snackbarHostState,
        navigateBack = onBack,
    ) {
        UserSettingsContent(navigator = navigator)
        // Only the first pending message is shown; with an empty list this passes null.
        val message = navigator.messages.collectAsState().value.firstOrNull()
        HandleMessageEffect(message, snackbarHostState) { navigator.dismissMessage(it) }
    }
}

@Composable
fun UserSettingsContent(navigator: UserSettingsComponent) {
    // Not saved across configuration changes, so the screen reopens on the settings form rather
    // than the pad.
    var showSignature by remember { mutableStateOf(false) }
    if (showSignature) {
        UserSignature(navigator = navigator, onBack = { showSignature = false })
    } else {
        // The lambda passed as onBack here opens the signature pad; UserSettings uses it for the
        // signature box.
        UserSettings(navigator = navigator, onBack = { showSignature = true })
    }
}

@Composable
private fun UserSettings(navigator: UserSettingsComponent, onBack: () -> Unit) {
    // Collected on Main.immediate so a value sent through updateUser reaches the text fields
    // without waiting for another dispatch.
    val uiState by navigator.state.collectAsState(Dispatchers.Main.immediate)
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
        SpacedColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            contentPadding = PaddingValues(horizontal = screenPadding(), vertical = 8.dp),
        ) {
            // Length limits: name 80, email 255, password 32, title 50 characters.
            FormTextField(
                value = uiState.name,
                onValueChange = { navigator.updateUser(uiState.copy(name = it)) },
                label = Res.string.user_name,
                focusDirection = FocusDirection.Down,
                maxLength = 80,
            )
            FormTextField(
                value = uiState.email,
                onValueChange = { navigator.updateUser(uiState.copy(email = it)) },
                label = Res.string.user_email,
                keyboardType = KeyboardType.Email,
                focusDirection = FocusDirection.Down,
                maxLength = 255,
            )
            // The password field is only offered while the user has no id yet
            if (uiState.id == null) {
                PasswordTextField(
                    value = uiState.password,
                    onValueChange = { navigator.updateUser(uiState.copy(password = it)) },
                    label = Res.string.user_password,
                    keyboardType = KeyboardType.Password,
                    focusDirection = FocusDirection.Down,
                    maxLength = 32,
                )
            }
            FormTextField(
                value = uiState.title,
                onValueChange = { navigator.updateUser(uiState.copy(title = it)) },
                label = Res.string.user_title,
                focusDirection = FocusDirection.Down,
                maxLength = 50,
            )
            Text("Roles", style = MaterialTheme.typography.headlineMedium)
            // One switch per UserRole entry, in declaration order; toggles go through setRole
            // rather than a copied state.
            UserRole.entries.forEach { role ->
                CheckboxSetting(
                    label = role.toString(),
                    checked = uiState.roles.contains(role),
                    onCheckedChange = { navigator.setRole(role, it) },
                )
            }
            // The whole 280x160 box is the tap target for opening the pad, whether or not a
            // signature exists yet.
            Box(
                modifier = Modifier.clickable(onClick = onBack).size(280.dp, 160.dp).padding(horizontal = 16.dp),
            ) {
                val signature = navigator.signature.collectAsState().value
                if (signature != null) {
                    PictureView(picture = signature, modifier = Modifier.align(Alignment.Center))
                } else {
                    Text(stringResource(Res.string.no_signature), modifier = Modifier.align(Alignment.Center))
                }
            }
            Text(
                stringResource(Res.string.signature_label),
                modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = screenPadding(), vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            Button(onClick = { navigator.save() }) { Text(stringResource(Res.string.save)) }
        }
    }
}

@Composable
private fun UserSignature(navigator: UserSettingsComponent, onBack: () -> Unit) {
    val state = rememberSignaturePadState()
    // Back, Clear and Save are all disabled while controlsEnabled is false.
    val enabled by navigator.controlsEnabled.collectAsState()
    Column(modifier = Modifier.fillMaxSize()) {
        // The 3:1 ratio matches the 720x240 bitmap written on save, so the saved image keeps the
        // drawn proportions.
        Card(modifier = Modifier.fillMaxWidth().padding(16.dp, 8.dp).aspectRatio(3f)) {
            SignaturePad(
                state,
                MaterialTheme.colorScheme.onSurface,
                3.dp,
                Modifier.background(MaterialTheme.colorScheme.surfaceContainerLow).fillMaxSize(),
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    stringResource(Res.string.signature_pad_hint),
                    modifier = Modifier.padding(16.dp, 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp, 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
        ) {
            Button(onClick = onBack, enabled = enabled) { Text(stringResource(Res.string.back)) }
            // Clear and Save share the same enable condition.
            Button(onClick = { state.clear() }, enabled = state.signatureStarted.value && enabled) {
                Text(stringResource(Res.string.clear))
            }
            // The scope belongs to this composable, so leaving the pad cancels any save still
            // running.
            val scope = rememberCoroutineScope()
            // Every save writes to this same remembered path.
            val tempPath: Path = rememberRandomImagePath()
            Button(
                onClick = {
                    scope.launch {
                        // Render the signature into a 720x240 bitmap, store it and hand the file over
                        val bitmap = createImageBitmap(720, 240, Color.White)
                        state.drawOnBitmap(bitmap, Color.Black, 2f)
                        // The file is written before setSignature receives its path, so the
                        // navigator is only given a path after the write has run.
                        saveJpeg(bitmap, tempPath)
                        navigator.setSignature(tempPath)
                        // Called last: it removes this composable, which cancels the scope the
                        // save runs in.
                        onBack()
                    }
                },
                enabled = state.signatureStarted.value && enabled,
            ) { Text(stringResource(Res.string.save)) }
        }
    }
}
