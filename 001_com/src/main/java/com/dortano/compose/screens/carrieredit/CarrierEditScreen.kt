/*
 * Shows a form for creating or editing a carrier, fed by the view model's state flow. Until that
 * state reports ready, an empty placeholder is shown. After that, the form is built from the
 * loaded carrier, or with blank fields when there is none. Each field keeps its own text state,
 * and pressing the button gathers all of them into one CarrierSave passed to the view model's
 * save. When a later state carries a saved carrier id, an effect hands that id to the saved
 * callback so the caller can move on.
 */
package com.dortano.compose.screens.carrieredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.EmptyState
import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.address_country
import com.dortano.compose.generated.resources.address_line_1
import com.dortano.compose.generated.resources.address_line_2
import com.dortano.compose.generated.resources.address_postcode
import com.dortano.compose.generated.resources.address_region
import com.dortano.compose.generated.resources.address_town
import com.dortano.compose.generated.resources.carrier_code
import com.dortano.compose.generated.resources.carrier_name
import com.dortano.compose.generated.resources.carrier_short_name
import com.dortano.compose.generated.resources.edit_carrier
import com.dortano.compose.generated.resources.email_address
import com.dortano.compose.generated.resources.phone_number
import com.dortano.compose.theme.screenPadding
import com.dortano.core.model.AccountId
import com.dortano.core.model.Carrier
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CarrierSave

import org.jetbrains.compose.resources.stringResource

@Composable
fun CarrierEditScreen(
    viewModel: CarrierEditViewModel,
    saved: (CarrierId) -> Unit,
    navigateBack: () -> Unit
) {
    // Reading the value subscribes this composable, so every new state emitted by the view model
    // recomposes the screen, and every branch below reads the same snapshot.
    val uiState = viewModel.state.collectAsState().value
    ScreenScaffold(
        title = stringResource(Res.string.edit_carrier),
        navigateBack = navigateBack
    ) {
        // Holding back the form until ready matters because rememberTextFieldState uses its
        // initialText only when the state is first created; building the fields before the carrier
        // arrives would leave them blank even after it loads.
        if (uiState.ready) {
            CarrierEditContent(
                carrier = uiState.carrier,
                accountId = uiState.newOfflineCarrierAccountId,
                saveCarrier = viewModel::save
            )
        } else {
            EmptyState()
        }
    }
    // Report the saved carrier back to the caller once saving has finished
    LaunchedEffect(uiState.savedCarrierId) {
        // The effect restarts only when the id changes, so recomposing with the same saved id does
        // not call saved again, and the initial null skips the callback entirely.
        if (uiState.savedCarrierId != null) {
            saved(uiState.savedCarrierId)
        }
    }
}

@Composable
private fun CarrierEditContent(
    carrier: Carrier?,
    accountId: AccountId,
    saveCarrier: (CarrierSave) -> Unit
) {
    // Remembered so one id is kept across recompositions; for a new carrier a fresh CarrierId is
    // made once, and pressing save twice sends the same id both times instead of a new one on each
    // recomposition.
    val carrierId = remember { carrier?.id ?: CarrierId() }
    val nameState = rememberTextFieldState(initialText = carrier?.name.orEmpty())
    // The field labelled carrier code starts from accountNumber and is written back to
    // accountNumber on save; keep this pairing in step with the CarrierSave below.
    val codeState = rememberTextFieldState(initialText = carrier?.accountNumber.orEmpty())
    // Likewise the short name field reads and writes taxId, so changing one side without the other
    // would move data between fields.
    val shortNameState = rememberTextFieldState(initialText = carrier?.taxId.orEmpty())
    // Address parts fall back to empty text both when there is no carrier and when the carrier has
    // no address.
    val addressLine1State = rememberTextFieldState(initialText = carrier?.address?.address1.orEmpty())
    val addressLine2State = rememberTextFieldState(initialText = carrier?.address?.address2.orEmpty())
    val townState = rememberTextFieldState(initialText = carrier?.address?.town.orEmpty())
    val regionState = rememberTextFieldState(initialText = carrier?.address?.region.orEmpty())
    val postcodeState = rememberTextFieldState(initialText = carrier?.address?.postcode.orEmpty())
    val countryState = rememberTextFieldState(initialText = carrier?.address?.country.orEmpty())
    val phoneState = rememberTextFieldState(initialText = carrier?.phoneNumber.orEmpty())
    val emailState = rememberTextFieldState(initialText = carrier?.email.orEmpty())

    // The field list takes all remaining height through weight(1f), which keeps the save button
    // below it at the bottom of the screen.
    Column(modifier = Modifier.fillMaxSize()) {
        SpacedColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(16.dp)
        ) {
            // Each field passes its own maxLength, for example 80 for the name and 255 for the
            // email; FormTextField receives these limits, and no length check happens in this
            // file.
            FormTextField(
                state = nameState,
                label = Res.string.carrier_name,
                maxLength = 80
            )
            FormTextField(
                state = codeState,
                label = Res.string.carrier_code,
                maxLength = 20
            )
            FormTextField(
                state = shortNameState,
                label = Res.string.carrier_short_name,
                maxLength = 20
            )
            FormTextField(
                state = addressLine1State,
                label = Res.string.address_line_1,
                maxLength = 100
            )
            FormTextField(
                state = addressLine2State,
                label = Res.string.address_line_2,
                maxLength = 100
            )
            FormTextField(
                state = townState,
                label = Res.string.address_town,
                maxLength = 50
            )
            FormTextField(
                state = regionState,
                label = Res.string.address_region,
                maxLength = 50
            )
            FormTextField(
                state = postcodeState,
                label = Res.string.address_postcode,
                maxLength = 50
            )
            FormTextField(
                state = countryState,
                label = Res.string.address_country,
                maxLength = 50
            )
            // The keyboard type only chooses the on-screen keyboard layout; it does not validate
            // what is typed.
            FormTextField(
                state = phoneState,
                label = Res.string.phone_number,
                maxLength = 25,
                keyboardType = KeyboardType.Phone
            )
            FormTextField(
                state = emailState,
                label = Res.string.email_address,
                maxLength = 255,
                keyboardType = KeyboardType.Email
            )
        }

        // The texts are read when the button is clicked, so the save carries whatever the fields
        // hold at that moment. No trimming or validation is done here, and empty fields are sent
        // as empty strings.
        Button(
            onClick = {
                saveCarrier(
                    CarrierSave(
                        id = carrierId,
                        accountId = accountId,
                        name = nameState.text.toString(),
                        accountNumber = codeState.text.toString(),
                        taxId = shortNameState.text.toString(),
                        phoneNumber = phoneState.text.toString(),
                        email = emailState.text.toString(),
                        address1 = addressLine1State.text.toString(),
                        address2 = addressLine2State.text.toString(),
                        town = townState.text.toString(),
                        region = regionState.text.toString(),
                        postcode = postcodeState.text.toString(),
                        country = countryState.text.toString()
                    )
                )
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = screenPadding()),
            contentPadding = ButtonDefaults.ButtonWithIconContentPadding
        ) {
            Text("Save Carrier")
        }
    }
}
