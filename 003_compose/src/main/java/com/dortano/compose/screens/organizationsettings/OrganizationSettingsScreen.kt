/*
 * Renders an editable organization settings form backed by OrganizationSettingsViewModel.
 * OrganizationSettingsScreen wraps the form in a ScreenScaffold with a back action and a shared
 * snackbar host. It also observes the view model's settingsState, so HandleMessageEffect can show
 * it and then consume it. OrganizationSettingsContent collects uiState and binds each field to one
 * property; each edit sends a full copy of that state back through updateSettings, so the fields
 * show whatever uiState the view model emits next. The Save button only calls save(); nothing here
 * stores settings directly.
 */
package com.dortano.compose.screens.organizationsettings

import com.dortano.compose.components.CheckboxSetting
import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.SpacedColumn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.HandleMessageEffect
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.theme.screenPadding
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.address
import com.dortano.compose.generated.resources.city
import com.dortano.compose.generated.resources.contactName
import com.dortano.compose.generated.resources.email
import com.dortano.compose.generated.resources.fax
import com.dortano.compose.generated.resources.logoUrl
import com.dortano.compose.generated.resources.organizationName
import com.dortano.compose.generated.resources.phone
import com.dortano.compose.generated.resources.regionState
import com.dortano.compose.generated.resources.saveButton
import com.dortano.compose.generated.resources.subtitle
import com.dortano.compose.generated.resources.taxId
import com.dortano.compose.generated.resources.taxRegion
import com.dortano.compose.generated.resources.website
import com.dortano.compose.generated.resources.zipCode
import com.dortano.core.navigation.organizationsettings.OrganizationSettingsViewModel

import kotlinx.coroutines.Dispatchers

import org.jetbrains.compose.resources.stringResource

/**
 * Takes the view model and a back callback; apart from the snackbar host, it keeps no state of its
 * own.
 */
@Composable
fun OrganizationSettingsScreen(
    viewModel: OrganizationSettingsViewModel,
    onBackClick: () -> Unit
) {
    // remember keeps one SnackbarHostState across recompositions; the scaffold and HandleMessageEffect
    // share this instance, so messages shown by either appear in the same host.
    val snackbarHostState = remember { SnackbarHostState() }

    // The scaffold gets the back callback as navigateBack and the shared snackbar host; its
    // content lambda only supplies the form.
    ScreenScaffold(
        title = stringResource(Res.string.saveButton),
        snackbarHostState = snackbarHostState,
        navigateBack = onBackClick
    ) {
        OrganizationSettingsContent(viewModel)
    }

    // Reading .value during composition subscribes this composable to settingsState, so each new
    // value triggers a recomposition and is passed on to HandleMessageEffect.
    val settingsState = viewModel.settingsState.collectAsState().value
    // settingsState is collected separately from uiState, and the trailing lambda lets
    // HandleMessageEffect call consumeSettingsState once it has handled the current value.
    HandleMessageEffect(settingsState, snackbarHostState) { viewModel.consumeSettingsState() }
}

/**
 * Holds no state for its fields: each displayed value comes from uiState and each change goes
 * through the view model, so text on screen changes only after the view model emits the updated
 * state.
 */
@Composable
fun OrganizationSettingsContent(
    viewModel: OrganizationSettingsViewModel
) {
    // Main.immediate collects without a redispatch when already on the main thread, so a new
    // uiState can reach the fields without waiting for a later dispatch. Because uiState is a
    // delegated local, each lambda below reads its current value when the lambda runs, not the
    // value from when the lambda was built.
    val uiState by viewModel.uiState.collectAsState(Dispatchers.Main.immediate)

    // SpaceBetween together with the weighted child below keeps the Save row at the bottom while
    // the fields take the remaining height.
    Column(
        modifier = Modifier
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives this column all the height left over after the button row; the
        // horizontal padding goes through contentPadding rather than the modifier.
        SpacedColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            contentPadding = PaddingValues(horizontal = screenPadding())
        ) {
            // Every field follows the same pattern: copy uiState with one property replaced and
            // pass the whole object to updateSettings. For example, typing "A" into an empty title
            // sends uiState with title = "A" and all other properties unchanged. maxLength is a
            // per-field bound handed to FormTextField, here 100.
            FormTextField(
                value = uiState.title,
                onValueChange = { viewModel.updateSettings(uiState.copy(title = it)) },
                label = Res.string.organizationName,
                maxLength = 100
            )

            FormTextField(
                value = uiState.subtitle,
                onValueChange = { viewModel.updateSettings(uiState.copy(subtitle = it)) },
                label = Res.string.subtitle,
                maxLength = 100
            )

            FormTextField(
                value = uiState.email,
                onValueChange = { viewModel.updateSettings(uiState.copy(email = it)) },
                label = Res.string.email,
                maxLength = 100
            )

            FormTextField(
                value = uiState.phone,
                onValueChange = { viewModel.updateSettings(uiState.copy(phone = it)) },
                label = Res.string.phone,
                maxLength = 50
            )

            FormTextField(
                value = uiState.address,
                onValueChange = { viewModel.updateSettings(uiState.copy(address = it)) },
                label = Res.string.address,
                maxLength = 50
            )

            FormTextField(
                value = uiState.city,
                onValueChange = { viewModel.updateSettings(uiState.copy(city = it)) },
                label = Res.string.city,
                keyboardType = KeyboardType.Text,
                maxLength = 50
            )

            FormTextField(
                value = uiState.regionState,
                onValueChange = { viewModel.updateSettings(uiState.copy(regionState = it)) },
                label = Res.string.regionState,
                maxLength = 50
            )

            // The KeyboardType arguments pick the soft keyboard layout for a field; zipCode asks
            // for the phone layout and allows up to 25 characters.
            FormTextField(
                value = uiState.zipCode,
                onValueChange = { viewModel.updateSettings(uiState.copy(zipCode = it)) },
                label = Res.string.zipCode,
                keyboardType = KeyboardType.Phone,
                maxLength = 25
            )

            FormTextField(
                value = uiState.contactName,
                onValueChange = { viewModel.updateSettings(uiState.copy(contactName = it)) },
                label = Res.string.contactName,
                keyboardType = KeyboardType.Text,
                maxLength = 255
            )

            FormTextField(
                value = uiState.website,
                onValueChange = { viewModel.updateSettings(uiState.copy(website = it)) },
                label = Res.string.website,
                keyboardType = KeyboardType.Uri,
                maxLength = 50
            )

            FormTextField(
                value = uiState.taxId,
                onValueChange = { viewModel.updateSettings(uiState.copy(taxId = it)) },
                label = Res.string.taxId,
                maxLength = 500
            )

            FormTextField(
                value = uiState.fax,
                onValueChange = { viewModel.updateSettings(uiState.copy(fax = it)) },
                label = Res.string.fax,
                maxLength = 50
            )

            // This field edits the region property but is labelled with the taxRegion string.
            FormTextField(
                value = uiState.region,
                onValueChange = { viewModel.updateSettings(uiState.copy(region = it)) },
                label = Res.string.taxRegion,
                maxLength = 50
            )

            FormTextField(
                value = uiState.logoUrl,
                onValueChange = { viewModel.updateSettings(uiState.copy(logoUrl = it)) },
                label = Res.string.logoUrl,
                keyboardType = KeyboardType.Number,
                maxLength = 255
            )

            // Flips the stored flag; the value reported by the switch is not used.
            CheckboxSetting(
                label = "Auto Submit to LeadsOnline",
                checked = uiState.autoSubmit,
                onCheckedChange = { viewModel.updateSettings(uiState.copy(autoSubmit = !uiState.autoSubmit)) }
            )
        }

        // The End arrangement places the single Save button at the right edge, with the same
        // horizontal screen padding as the fields.
        Row(
            modifier = Modifier
                .padding(horizontal = screenPadding())
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // save() takes no arguments, so this screen passes it nothing; it relies on the state
            // the view model already holds from the updateSettings calls above.
            Button(onClick = { viewModel.save() }) {
                Text("Save")
            }
        }
    }
}
