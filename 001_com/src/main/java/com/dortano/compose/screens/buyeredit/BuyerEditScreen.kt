/*
 * Shows a form for editing a buyer, or creating one when none is loaded, and passes the result
 * back through callbacks. BuyerEditScreen reads uiState from the view model and shows a
 * placeholder until loading finishes. Once loaded, it renders BuyerEditContent, which seeds one
 * text field state per buyer property. The save button gathers the field text into a BuyerSave and
 * hands it to viewModel.save. When uiState.saved becomes non-null, the saved callback receives
 * that BuyerId.
 */
package com.dortano.compose.screens.buyeredit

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.address_line_1
import com.dortano.compose.generated.resources.address_line_2
import com.dortano.compose.generated.resources.company
import com.dortano.compose.generated.resources.country
import com.dortano.compose.generated.resources.edit_buyer
import com.dortano.compose.generated.resources.email
import com.dortano.compose.generated.resources.first_name
import com.dortano.compose.generated.resources.last_name
import com.dortano.compose.generated.resources.phone
import com.dortano.compose.generated.resources.postcode
import com.dortano.compose.generated.resources.region
import com.dortano.compose.generated.resources.save
import com.dortano.compose.generated.resources.town
import com.dortano.compose.components.EmptyState
import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.theme.screenPadding
import com.dortano.core.model.AccountId
import com.dortano.core.model.Buyer
import com.dortano.core.model.BuyerId
import com.dortano.core.model.BuyerSave

import org.jetbrains.compose.resources.stringResource

@Composable
fun BuyerEditScreen(
    viewModel: BuyerEditViewModel,
    saved: (BuyerId) -> Unit,
    navigateBack: () -> Unit,
) {
    // Collecting the flow as state recomposes the screen on every new uiState, which drives both
    // the loaded switch and the saved effect below.
    val uiState by viewModel.uiState.collectAsState()

    ScreenScaffold(
        title = stringResource(Res.string.edit_buyer),
        navigateBack = navigateBack,
    ) {
        // BuyerEditContent is composed only after loading, so its fields are seeded from loaded
        // data; buyer may still be null here, which means a new buyer.
        if (uiState.loaded) {
            BuyerEditContent(
                buyer = uiState.buyer,
                accountId = uiState.accountId,
                saveBuyer = viewModel::save,
            )
        } else {
            EmptyState()
        }
    }

    // Report the saved buyer once the save has completed.
    LaunchedEffect(uiState.saved) {
        // The effect is keyed on saved, so it reruns only when that value changes; while saved
        // stays null nothing is reported, and a repeated equal value does not fire again.
        uiState.saved?.let { saved(it) }
    }
}

@Composable
private fun BuyerEditContent(
    buyer: Buyer?,
    accountId: AccountId,
    saveBuyer: (BuyerSave) -> Unit,
) {
    // A new buyer gets a fresh id that survives recomposition.
    val buyerId = remember { buyer?.id ?: BuyerId() }
    // Each initial text is read only when the state is first created, so a later change to buyer
    // does not overwrite what the user has typed.
    val firstName = rememberTextFieldState(buyer?.name ?: "")
    // The field labelled last name is seeded from accountNumber and written back to accountNumber
    // on save; likewise, company maps to taxId and first name maps to name.
    val lastName = rememberTextFieldState(buyer?.accountNumber ?: "")
    val company = rememberTextFieldState(buyer?.taxId ?: "")
    val address1 = rememberTextFieldState(buyer?.address?.address1 ?: "")
    val address2 = rememberTextFieldState(buyer?.address?.address2 ?: "")
    val town = rememberTextFieldState(buyer?.address?.town ?: "")
    val region = rememberTextFieldState(buyer?.address?.region ?: "")
    val postcode = rememberTextFieldState(buyer?.address?.postcode ?: "")
    val country = rememberTextFieldState(buyer?.address?.country ?: "")
    val phone = rememberTextFieldState(buyer?.phoneNumber ?: "")
    val email = rememberTextFieldState(buyer?.email ?: "")

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the fields all height left over after the button, keeping the button at
        // the bottom of the screen.
        SpacedColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(16.dp),
        ) {
            FormTextField(firstName, Res.string.first_name, 80)
            FormTextField(lastName, Res.string.last_name, 20)
            FormTextField(company, Res.string.company, 20)
            FormTextField(address1, Res.string.address_line_1, 100)
            FormTextField(address2, Res.string.address_line_2, 100)
            FormTextField(town, Res.string.town, 50)
            FormTextField(region, Res.string.region, 50)
            FormTextField(postcode, Res.string.postcode, 50)
            FormTextField(country, Res.string.country, 50)
            FormTextField(phone, Res.string.phone, 25, keyboardType = KeyboardType.Phone)
            FormTextField(email, Res.string.email, 255, keyboardType = KeyboardType.Email)
        }
        // The text of every field is read at click time. The buyer id comes from the remembered
        // buyerId, so repeated saves of a new buyer send the same id rather than a fresh one each
        // time.
        Button(
            onClick = {
                val buyerSave = BuyerSave(
                    id = buyerId,
                    accountId = accountId,
                    name = firstName.text.toString(),
                    accountNumber = lastName.text.toString(),
                    taxId = company.text.toString(),
                    phoneNumber = phone.text.toString(),
                    email = email.text.toString(),
                    address1 = address1.text.toString(),
                    address2 = address2.text.toString(),
                    town = town.text.toString(),
                    region = region.text.toString(),
                    postcode = postcode.text.toString(),
                    country = country.text.toString(),
                )
                saveBuyer(buyerSave)
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = screenPadding()),
            contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
        ) { Text(stringResource(Res.string.save)) }
    }
}
