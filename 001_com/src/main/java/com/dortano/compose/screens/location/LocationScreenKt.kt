/*
 * Renders an edit form for the location held in the view model's state, with text fields seeded
 * from that location and a price-list dropdown. State flows from viewModel.state into per-field
 * TextFieldState holders keyed by the location id. Edits stay local until Save gathers them into a
 * LocationFormState and passes it to saveLocation. Editing the name clears the view model's error,
 * and when the state sets navigateBack the screen calls the navigation callback.
 */
package com.dortano.compose.screens.location

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.DropdownField
import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.LoadingContent
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.address_line_1
import com.dortano.compose.generated.resources.address_line_2
import com.dortano.compose.generated.resources.country
import com.dortano.compose.generated.resources.email
import com.dortano.compose.generated.resources.location_name
import com.dortano.compose.generated.resources.location_title
import com.dortano.compose.generated.resources.none
import com.dortano.compose.generated.resources.phone
import com.dortano.compose.generated.resources.postcode
import com.dortano.compose.generated.resources.price_list
import com.dortano.compose.generated.resources.region
import com.dortano.compose.generated.resources.town
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceList
import kotlinx.coroutines.flow.drop
import org.jetbrains.compose.resources.stringResource

@Composable
fun LocationScreen(
    viewModel: LocationEditViewModel,
    navigateBack: () -> Unit,
) {
    // collectAsState recomposes on every emission; location is null until it is loaded, so every
    // field below falls back to an empty string.
    val state by viewModel.state.collectAsState()
    val location = state.location
    val locationId = location?.id
    // Keying rememberSaveable on locationId creates the holders once per location. The first
    // composition, with location null, yields empty fields; when the id arrives the key changes
    // and new holders are seeded from the loaded values. Later emissions with the same id leave
    // user edits untouched, and TextFieldState.Saver keeps the text across recreation.
    val nameState = rememberSaveable(locationId, saver = TextFieldState.Saver) { TextFieldState(location?.name.orEmpty()) }
    val address1State = rememberSaveable(locationId, saver = TextFieldState.Saver) { TextFieldState(location?.address?.address1.orEmpty()) }
    val address2State = rememberSaveable(locationId, saver = TextFieldState.Saver) { TextFieldState(location?.address?.address2.orEmpty()) }
    val townState = rememberSaveable(locationId, saver = TextFieldState.Saver) { TextFieldState(location?.address?.town.orEmpty()) }
    val regionState = rememberSaveable(locationId, saver = TextFieldState.Saver) { TextFieldState(location?.address?.region.orEmpty()) }
    val postcodeState = rememberSaveable(locationId, saver = TextFieldState.Saver) { TextFieldState(location?.address?.postcode.orEmpty()) }
    val countryState = rememberSaveable(locationId, saver = TextFieldState.Saver) { TextFieldState(location?.address?.country.orEmpty()) }
    val phoneState = rememberSaveable(locationId, saver = TextFieldState.Saver) { TextFieldState(location?.phoneNumber.orEmpty()) }
    val emailState = rememberSaveable(locationId, saver = TextFieldState.Saver) { TextFieldState(location?.email.orEmpty()) }
    // The selected price list is held in saveable state with the same key as the text fields, so
    // it resets to the location's defaultPriceListId whenever the id changes.
    val selectedPriceListId = rememberSaveable(locationId) { mutableStateOf(location?.defaultPriceListId) }

    // Passes name edits to the view model, skipping the initial value
    LaunchedEffect(nameState) {
        // snapshotFlow emits the current text first, so drop(1) skips it; without that, the error
        // would be cleared as soon as the effect starts. Because the effect is keyed on nameState,
        // a new holder for a new location restarts the flow, and its first emission is skipped
        // again.
        snapshotFlow { nameState.text }.drop(1).collect { viewModel.clearError() }
    }

    ScreenScaffold(
        title = stringResource(Res.string.location_title),
        navigateBack = navigateBack,
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            LoadingContent(state.loaded) {
                SpacedColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Only the name field shows an error taken from the state; the other fields
                    // take just a length limit and, for some, a keyboard type.
                    FormTextField(nameState, Res.string.location_name, maxLength = 100, error = state.nameError)

                    FormTextField(address1State, Res.string.address_line_1, maxLength = 100)
                    FormTextField(address2State, Res.string.address_line_2, maxLength = 100)
                    FormTextField(townState, Res.string.town, maxLength = 50)
                    FormTextField(regionState, Res.string.region, maxLength = 50)
                    FormTextField(postcodeState, Res.string.postcode, maxLength = 50, keyboardType = KeyboardType.Number)
                    FormTextField(countryState, Res.string.country, maxLength = 50)

                    FormTextField(phoneState, Res.string.phone, maxLength = 25, keyboardType = KeyboardType.Phone)
                    FormTextField(emailState, Res.string.email, maxLength = 255, keyboardType = KeyboardType.Email)

                    PriceListDropdown(
                        priceLists = state.priceLists,
                        selectedId = selectedPriceListId.value,
                        onChange = { selectedPriceListId.value = it },
                    )
                }
            }

            // The Save button appears only once loading has finished and a location exists, so
            // saveLocation is never reached with a null location.
            if (state.loaded && location != null) {
                Spacer(Modifier.height(16.dp))

                // Field values are read from the holders at click time, and each CharSequence is
                // converted to a String. The button is disabled while state.busy is true, so
                // further taps do nothing while a save runs.
                Button(
                    onClick = {
                        viewModel.saveLocation(
                            LocationFormState(
                                name = nameState.text.toString(),
                                address1 = address1State.text.toString(),
                                address2 = address2State.text.toString(),
                                town = townState.text.toString(),
                                region = regionState.text.toString(),
                                postcode = postcodeState.text.toString(),
                                country = countryState.text.toString(),
                                phoneNumber = phoneState.text.toString(),
                                email = emailState.text.toString(),
                                defaultPriceListId = selectedPriceListId.value,
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) {
                    Text("Save")
                }
            }
        }
    }

    // The effect reruns whenever the flag changes, and it navigates only when the flag becomes
    // true. It does not fire again while the flag stays true.
    LaunchedEffect(state.navigateBack) {
        if (state.navigateBack) {
            navigateBack()
        }
    }
}

@Composable
private fun PriceListDropdown(
    priceLists: List<PriceList>,
    selectedId: PriceListId?,
    onChange: (PriceListId?) -> Unit,
) {
    // A null selectedId, or an id that is not among priceLists (for example, before the lists have
    // loaded), gives null. That matches the leading "none" option.
    val selected = priceLists.firstOrNull { it.id == selectedId }
    DropdownField(
        selected = selected,
        options = listOf(null) + priceLists,
        label = stringResource(Res.string.price_list),
        onSelected = { onChange(it?.id) },
        modifier = Modifier.fillMaxWidth(),
        itemLabel = { it?.name ?: stringResource(Res.string.none) },
    )
}
