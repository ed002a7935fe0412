/*
 * Shows a user's profile form and a signature capture view, switching between the two with a local
 * flag. UserSettingsScreen wraps UserSettingsContent in a scaffold. UserSettingsContent reads the
 * view model's state and submitting flow and shows either UserSettings (the form) or UserSignature
 * (the pad). The form keeps its own text and role state, seeded from the loaded UserState, and
 * builds a new UserState for saveUser only when Save is tapped. The pad draws its strokes onto a
 * 720x240 bitmap, writes it as a JPEG, passes the file path to saveSignature and then calls onDone
 * to return to the form.
 */
package com.dortano.compose.screens.usersettings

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
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.clear
import com.dortano.compose.generated.resources.editSignatureHint
import com.dortano.compose.generated.resources.emailLabel
import com.dortano.compose.generated.resources.nameLabel
import com.dortano.compose.generated.resources.no_signature
import com.dortano.compose.generated.resources.rolesTitle
import com.dortano.compose.generated.resources.save
import com.dortano.compose.generated.resources.signatureLineCaption
import com.dortano.compose.generated.resources.user_settings_title
import com.dortano.compose.generated.resources.weighmasterLicenseLabel
import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.components.ActionTextField
import com.dortano.compose.components.PictureView
import com.dortano.compose.components.CheckboxSetting
import com.dortano.compose.session.EnrolledUserStore
import com.dortano.compose.session.ui.ThisDeviceContent
import com.dortano.compose.theme.screenPadding
import com.dortano.compose.util.createBitmap
import com.dortano.compose.util.rememberRandomImagePath
import com.dortano.compose.util.saveJpeg
import com.dortano.core.model.Picture
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.seanproctor.signaturepad.SignaturePad
import com.seanproctor.signaturepad.rememberSignaturePadState

import kotlinx.coroutines.launch
import kotlinx.io.files.Path

import org.jetbrains.compose.resources.stringResource

/**
 * Top-level entry that adds the title and back navigation; targetUserId is passed through
 * unchanged.
 */
@Composable
fun UserSettingsScreen(
    viewModel: RegistrationViewModel,
    navigateBack: () -> Unit,
    targetUserId: UserId? = null,
) {
    ScreenScaffold(
        title = stringResource(Res.string.user_settings_title),
        navigateBack = navigateBack,
    ) {
        UserSettingsContent(viewModel, targetUserId)
    }
}

@Composable
fun UserSettingsContent(
    viewModel: RegistrationViewModel,
    targetUserId: UserId? = null,
) {
    // Held with remember, so the flag lasts only while this composable stays in composition.
    // Tapping the signature box sets it to true and onDone sets it back to false.
    var showSignature by remember { mutableStateOf(false) }

    if (showSignature) {
        // isReady is the current value of submittingFlow, and every button on the pad is disabled
        // while it is false.
        UserSignature(
            isReady = viewModel.submittingFlow.collectAsState().value,
            saveSignature = viewModel::onPictureSelected,
            onDone = { showSignature = false },
        )
    } else {
        // The form is not rendered while loading is true. This matters because the form's text
        // fields take their initial text only on first composition, so waiting lets them start
        // from the loaded values.
        val state = viewModel.state.collectAsState().value
        if (!state.loading) {
            // When the signature view is open, UserSettings leaves composition, so its remembered
            // field and role state is seeded again from state.userState when the form comes back.
            UserSettings(
                userState = state.userState,
                signature = state.signature,
                signatureClicked = { showSignature = true },
                saveUser = viewModel::submit,
                enrolledUserStore = viewModel.session,
                targetUserId = targetUserId,
                canEditFields = state.canEditFields,
                canEditRoles = state.canEditRoles,
            )
        }
    }
}

@Composable
fun UserSettings(
    userState: UserState?,
    signature: Picture?,
    signatureClicked: () -> Unit,
    saveUser: (UserState) -> Unit,
    enrolledUserStore: EnrolledUserStore,
    targetUserId: UserId? = null,
    canEditFields: Boolean = true,
    canEditRoles: Boolean = true,
) {
    // rememberTextFieldState uses its argument only when first remembered, so later changes to
    // userState do not update these fields. A null userState seeds every field with an empty
    // string.
    val name = rememberTextFieldState(userState?.name ?: "")
    val email = rememberTextFieldState(userState?.email ?: "")
    val password = rememberTextFieldState(userState?.password ?: "")
    val weightMasterLicense = rememberTextFieldState(userState?.weighmasterLicense ?: "")
    // `selected += role` assigns a new set to the state, which is what triggers recomposition of
    // the checkboxes.
    var selected by remember { mutableStateOf(userState?.roles ?: emptySet()) }
    // Save is offered if either permission holds. For example, with canEditFields false and
    // canEditRoles true, Save still appears, and the saved UserState carries the disabled fields'
    // unchanged text.
    val canSave = canEditFields || canEditRoles

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        SpacedColumn(
            Modifier.fillMaxWidth().weight(1F),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            contentPadding = PaddingValues(horizontal = screenPadding(), vertical = 8.dp)
        ) {
            // Shown only for an existing user, as a read-only heading with that user's email.
            userState?.email?.let { Text(text = it, style = MaterialTheme.typography.titleMedium) }

            FormTextField(
                name,
                Res.string.nameLabel,
                80,
                enabled = canEditFields,
            )
            // A null userState is the new-user case, and only then are the email and password
            // fields shown. For an existing user, those two values stay at whatever they were
            // seeded with and are sent unchanged on save.
            if (userState == null) {
                FormTextField(
                    email,
                    Res.string.emailLabel,
                    255,
                    keyboardType = KeyboardType.Email,
                    enabled = canEditFields,
                )
                // The handler is keyed on the focus manager, so it is rebuilt only if the
                // composition-local instance changes.
                val focusManager = LocalFocusManager.current
                // The keyboard action always moves focus on to the next field
                val handler = remember(focusManager) {
                    KeyboardActionHandler { focusManager.moveFocus(FocusDirection.Next) }
                }
                ActionTextField(
                    password,
                    maxLength = 32,
                    imeAction = ImeAction.Next,
                    onKeyboardAction = handler,
                )
            }
            // Unlike the name and email fields, this one sets an explicit focus direction of Down.
            FormTextField(
                weightMasterLicense,
                Res.string.weighmasterLicenseLabel,
                50,
                focusDirection = FocusDirection.Down,
                enabled = canEditFields,
            )

            Text(text = stringResource(Res.string.rolesTitle), style = MaterialTheme.typography.headlineMedium)

            // One checkbox per UserRole entry, labelled with the role's toString().
            UserRole.entries.forEach { role ->
                val checked = selected.contains(role)
                // Unchecking removes the role and checking adds it back, so the final set depends
                // only on each role's last state, not on the order of taps.
                CheckboxSetting(
                    label = role.toString(),
                    checked = checked,
                    onCheckedChange = { if (it) selected += role else selected -= role },
                    enabled = canEditRoles,
                )
            }

            // The box opens the signature pad only when canEditFields is true; otherwise no click
            // handler is attached. The 16dp horizontal padding comes from inside the fixed
            // 280x160dp size.
            Box(
                modifier = Modifier
                    .then(if (canEditFields) Modifier.clickable { signatureClicked() } else Modifier)
                    .size(280.dp, 160.dp)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // PictureView returns Unit when signature is non-null, so the elvis fallback text
                // appears only when signature is null.
                signature?.let {
                    PictureView(
                        picture = it,
                        modifier = Modifier.align(Alignment.Center),
                    )
                } ?: Text(text = stringResource(Res.string.no_signature), modifier = Modifier.align(Alignment.Center))
            }

            // The hint is shown under the same condition that makes the box clickable.
            if (canEditFields) {
                Text(
                    text = stringResource(Res.string.editSignatureHint),
                    modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                )
            }

            ThisDeviceContent(
                targetUserId,
                enrolledUserStore,
            )
        }

        if (canSave) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(
                    horizontal = screenPadding(),
                    vertical = 8.dp
                ),
                horizontalArrangement = Arrangement.End,
            ) {
                // Name and email are trimmed but password and licence are not; for example, " Ann
                // " is saved as "Ann". Roles are the current selected set.
                Button(
                    onClick = {
                        saveUser(
                            UserState(
                                name = name.text.toString().trim(),
                                email = email.text.toString().trim(),
                                password = password.text.toString(),
                                weighmasterLicense = weightMasterLicense.text.toString(),
                                roles = selected,
                            )
                        )
                    }
                ) { Text(stringResource(Res.string.save)) }
            }
        }
    }
}

@Composable
fun UserSignature(
    isReady: Boolean,
    saveSignature: (Path) -> Unit,
    onDone: () -> Unit
) {
    // The pad state holds the drawn strokes. Its signatureStarted value enables Clear and Save and
    // is read during composition, so the buttons update as drawing begins.
    val state = rememberSignaturePadState()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Signature area Card with bottom aligned text
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp,
                    vertical = 8.dp)
                .aspectRatio(3f)
        ) {
            // On screen, strokes are drawn 3dp wide in the theme's onSurface colour. The saved
            // image instead uses black strokes of width 2F on white, regardless of theme.
            SignaturePad(
                state,
                MaterialTheme.colorScheme.onSurface,
                3.dp,
                Modifier
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .fillMaxSize()
            )
            // Bottom aligned content inside the card
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The divider and caption mark where to sign and are not part of the saved bitmap,
                // which is drawn only from the pad state.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = stringResource(Res.string.signatureLineCaption),
                    modifier = Modifier.padding(horizontal = 16.dp,
                        vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Buttons Row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp,
                    vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround
        ) {
            // Cancel returns to the form without saving and needs only isReady, not a started
            // signature.
            Button(onClick = onDone, enabled = isReady) {
                Text(stringResource(Res.string.cancel))
            }
            // Clear and Save are also enabled only while state.signatureStarted.value is true.
            Button(
                onClick = { state.clear() },
                enabled = state.signatureStarted.value && isReady
            ) {
                Text(stringResource(Res.string.clear))
            }
            // The coroutine runs in a scope tied to this composable, so it is cancelled if the pad
            // leaves composition before saving finishes.
            val scope = rememberCoroutineScope()
            val signaturePath = rememberRandomImagePath()
            Button(
                onClick = {
                    scope.launch {
                        // 720 by 240 is the same 3:1 ratio as the card's aspectRatio(3f).
                        val width = 720
                        val height = 240
                        // A fresh white bitmap is created on every Save tap, so earlier saves do
                        // not carry over into it.
                        val bitmap = createBitmap(
                            width, height, Color.White
                        )
                        state.drawOnBitmap(
                            bitmap, Color.Black, 2F
                        )
                        // The order matters. The JPEG is written before the path is handed to
                        // saveSignature, so the receiver gets a finished file, and onDone runs
                        // last to switch back to the form.
                        saveJpeg(bitmap, signaturePath)
                        saveSignature(signaturePath)
                        onDone()
                    }
                },
                enabled = state.signatureStarted.value && isReady
            ) {
                Text(stringResource(Res.string.save))
            }
        }
    }
}
