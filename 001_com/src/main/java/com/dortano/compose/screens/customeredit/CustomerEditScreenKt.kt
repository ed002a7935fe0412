/*
 * Renders a customer edit form and connects it to CustomerEditViewModel. The screen collects the
 * view model's uiState and hands it to the form content. It also shows dialogs for scanner
 * pairing, a matched existing customer, newly scanned license images and typed barcodes. The form
 * keeps each field in its own saveable state and fills those fields whenever uiState carries a
 * loadCustomerState, then calls resetState. Edits to the last-name, first-name and license-number
 * fields, and the Save button, each build a fresh LoadCustomerState from every field and pass it
 * to findMatchingCustomer or saveCustomer. The screen is left only through callbacks:
 * customerSavedOrMatched gets a saved customer id, a confirmed match for a new customer or a typed
 * customer code, and mergeWith gets a match for an existing customer.
 */
package com.dortano.compose.screens.customeredit

import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.BarcodeInputButton
import com.dortano.compose.components.BarcodeInputDialog
import com.dortano.compose.components.CancelButton
import com.dortano.compose.components.ConfirmButton
import com.dortano.compose.components.DatePickerField
import com.dortano.compose.components.DropdownField
import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.LicensePicture
import com.dortano.compose.components.ScannerPairingDialog
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.add_as_back
import com.dortano.compose.generated.resources.taxId
import com.dortano.compose.generated.resources.customer_account_number
import com.dortano.compose.generated.resources.address_region
import com.dortano.compose.generated.resources.address_line_2
import com.dortano.compose.generated.resources.address_line_1
import com.dortano.compose.generated.resources.first_name
import com.dortano.compose.generated.resources.last_name
import com.dortano.compose.generated.resources.add_as_front
import com.dortano.compose.generated.resources.customer_birth_date
import com.dortano.compose.generated.resources.customer_city
import com.dortano.compose.generated.resources.customer_company
import com.dortano.compose.generated.resources.customer_country
import com.dortano.compose.generated.resources.customer_edit_title
import com.dortano.compose.generated.resources.customer_email
import com.dortano.compose.generated.resources.customer_id_card_expiry
import com.dortano.compose.generated.resources.customer_license_number
import com.dortano.compose.generated.resources.customer_phone
import com.dortano.compose.generated.resources.customer_zip
import com.dortano.compose.generated.resources.ignore
import com.dortano.compose.generated.resources.license_back
import com.dortano.compose.generated.resources.license_front
import com.dortano.compose.generated.resources.matched_customer_details
import com.dortano.compose.generated.resources.matched_customer_found
import com.dortano.compose.generated.resources.matched_customer_merge
import com.dortano.compose.generated.resources.matched_customer_name
import com.dortano.compose.generated.resources.matched_customer_title
import com.dortano.compose.generated.resources.new_image_found
import com.dortano.compose.generated.resources.new_image_title
import com.dortano.compose.generated.resources.price_list
import com.dortano.compose.generated.resources.price_list_unnamed
import com.dortano.compose.generated.resources.save
import com.dortano.compose.theme.screenPadding
import com.dortano.compose.util.scrollbarStyle
import com.dortano.core.barcode.BarcodeResult
import com.dortano.core.barcode.parseBarcode
import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerId
import com.dortano.core.model.LicensePictureLabel
import com.dortano.core.model.TextErrorMessage
import com.dortano.core.model.price.PriceListId
import kotlinx.coroutines.flow.collectLatest
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path
import org.jetbrains.compose.resources.stringResource
import kotlin.uuid.Uuid

/**
 * Saves a nullable date as its toString text, the ISO year-month-day form that LocalDate.parse
 * reads back on restore, so picked dates survive recreation.
 */
private val localDateSaver: Saver<LocalDate?, String> =
    Saver(
        save = { it?.toString() },
        restore = { LocalDate.parse(it) },
    )

/**
 * Saves the price list id as the string form of its UUID and rebuilds a PriceListId by parsing
 * that string with Uuid.parse on restore.
 */
private val priceListIdSaver: Saver<PriceListId?, String> =
    Saver(
        save = { it?.value?.toString() },
        restore = { PriceListId(Uuid.parse(it)) },
    )

/**
 * Hosts the form inside the scaffold and owns the transient dialog flags; data decisions go
 * through viewModel, and the callbacks take the user off this screen.
 */
@Composable
internal fun CustomerEditScreen(
    viewModel: CustomerEditViewModel,
    customerSavedOrMatched: (CustomerId) -> Unit,
    captureLicense: (LicensePictureLabel) -> Unit,
    mergeWith: (CustomerId) -> Unit,
    navigateBack: () -> Unit,
) {
    // Reading .value during composition subscribes this function to every uiState emission, so
    // each new state recomposes the form and re-checks which dialogs should be shown.
    val uiState = viewModel.uiState.collectAsState().value
    // Both flags use remember rather than rememberSaveable, so an open scanner or barcode dialog
    // is closed again when the composition is recreated.
    var showScanner: Boolean by remember { mutableStateOf(false) }
    var showBarcodeInput: Boolean by remember { mutableStateOf(false) }

    ScreenScaffold(
        title = stringResource(Res.string.customer_edit_title),
        navigateBack = navigateBack,
        actions = {
            BarcodeInputButton(onClick = { showBarcodeInput = true })
            if (viewModel.barcodeScanner.isAvailable) {
                // The scanner button is added only when the view model reports its scanner as
                // available, while the typed barcode button before it is always present.
                IconButton(onClick = { showScanner = true }) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                }
            }
        },
    ) {
        // View model methods are passed as references, so the content never holds the view model
        // itself: the field watchers call findMatchingCustomer, a finished load calls resetState
        // and Save calls saveCustomer.
        CustomerEditContent(
            uiState = uiState,
            onImportantChange = viewModel::findMatchingCustomer,
            onLoadedState = viewModel::resetState,
            captureLicense = captureLicense,
            saveCustomer = viewModel::saveCustomer,
        )
    }
    // The pairing dialog gets the view model's scanner manager and closes through dismissDialog,
    // which clears the flag that shows it.
    if (showScanner) {
        ScannerPairingDialog(
            manager = viewModel.barcodeScanner,
            dismissDialog = { showScanner = false },
        )
    }
    // Copied to a local so the null check smart-casts; while uiState holds a match the dialog
    // stays composed, and its own saved flag decides whether anything is drawn.
    val matchedCustomer = uiState.matchedCustomer
    if (matchedCustomer != null) {
        // customerId is null for a customer not yet stored, which makes the dialog's confirm
        // action a selection of the match rather than a merge.
        MatchedCustomerDialog(
            customerId = uiState.customer?.id,
            matchedCustomer = matchedCustomer,
            selectCustomer = customerSavedOrMatched,
            mergeWith = mergeWith,
        )
    }
    // Handle navigation events here
    val savedCustomerId = uiState.customerSaved
    // Keyed on the saved id, so the callback runs once per distinct id; recomposing with the same
    // id does not restart the effect, and a null id does nothing.
    LaunchedEffect(savedCustomerId) {
        if (savedCustomerId != null) {
            customerSavedOrMatched(savedCustomerId)
        }
    }
    // Only the first scanned image is offered; every choice in the dialog ends with removePhoto,
    // so the next image in scannedImages appears on a later recomposition until the list is empty.
    val newImage = uiState.scannedImages.firstOrNull()
    if (newImage != null) {
        // Both add actions copy the image to the chosen side before removing it from the scanned
        // list, and ignoring removes it without copying.
        NewImageDialog(
            path = newImage,
            ignore = { viewModel.removePhoto(newImage) },
            addAsFront = {
                viewModel.copyFrontPhoto(newImage)
                viewModel.removePhoto(newImage)
            },
            addAsBack = {
                viewModel.copyBackPhoto(newImage)
                viewModel.removePhoto(newImage)
            },
        )
    }
    // A typed code goes through parseBarcode: a customer code navigates to that customer, an
    // invalid code is shown through showMessage with the parser's message, and the dialog closes
    // in either case.
    if (showBarcodeInput) {
        BarcodeInputDialog(
            onDismiss = { showBarcodeInput = false },
            onResult = { text ->
                when (val result = parseBarcode(text)) {
                    is BarcodeResult.CustomerCode -> customerSavedOrMatched(result.id)
                    is BarcodeResult.Invalid -> viewModel.showMessage(TextErrorMessage(result.message))
                }
                showBarcodeInput = false
            },
        )
    }
}

/**
 * Owns the editable copies of all customer fields and lays them out as a one- or two-column grid
 * above a Save button; the view model sees the fields only as LoadCustomerState snapshots built by
 * toStateHolder.
 */
@Composable
private fun CustomerEditContent(
    uiState: CustomerEditUiState,
    onImportantChange: (LoadCustomerState) -> Unit,
    onLoadedState: () -> Unit,
    captureLicense: (LicensePictureLabel) -> Unit,
    saveCustomer: (LoadCustomerState) -> Unit,
) {
    // Each state comes from rememberTextFieldState and is tied to a label by its FormTextField
    // call and to a LoadCustomerState property by toStateHolder; for example, addressState is
    // shown as the first-name field and sent as givenNames.
    val nameState: TextFieldState = rememberTextFieldState()
    val addressState: TextFieldState = rememberTextFieldState()
    val idCardNumberState: TextFieldState = rememberTextFieldState()
    // Dates and the price list id are plain values in rememberSaveable, and they need the custom
    // savers above to be stored as strings.
    var idCardExpiry: LocalDate? by rememberSaveable(stateSaver = localDateSaver) { mutableStateOf(null) }
    var birthDate: LocalDate? by rememberSaveable(stateSaver = localDateSaver) { mutableStateOf(null) }
    val companyState: TextFieldState = rememberTextFieldState()
    val contactPersonState: TextFieldState = rememberTextFieldState()
    val countryState: TextFieldState = rememberTextFieldState()
    val nationalityState: TextFieldState = rememberTextFieldState()
    val licenseNumberState: TextFieldState = rememberTextFieldState()
    val vatIdState: TextFieldState = rememberTextFieldState()
    val phoneState: TextFieldState = rememberTextFieldState()
    val emailState: TextFieldState = rememberTextFieldState()
    val birthPlaceState: TextFieldState = rememberTextFieldState()
    val zipState: TextFieldState = rememberTextFieldState()
    val cityState: TextFieldState = rememberTextFieldState()
    // Stays null until a load supplies an id or the user picks one, even while the dropdown
    // already shows the default list.
    var priceListId: PriceListId? by rememberSaveable(stateSaver = priceListIdSaver) { mutableStateOf(null) }

    // Reads every state at call time, so each snapshot holds the current contents of all fields.
    // Empty text fields become empty strings rather than null, while the dates and the price list
    // id stay nullable.
    fun toStateHolder(): LoadCustomerState =
        LoadCustomerState(
            familyName = nameState.text.toString(),
            givenNames = addressState.text.toString(),
            addressStreet1 = birthPlaceState.text.toString(),
            postcode = zipState.text.toString(),
            addressCity = cityState.text.toString(),
            licenseNumber = idCardNumberState.text.toString(),
            companyName = companyState.text.toString(),
            addressStreet2 = contactPersonState.text.toString(),
            addressCountry = countryState.text.toString(),
            regionState = nationalityState.text.toString(),
            accountNumber = licenseNumberState.text.toString(),
            taxId = vatIdState.text.toString(),
            phoneNumber = phoneState.text.toString(),
            email = emailState.text.toString(),
            dateOfBirth = birthDate,
            expiryDate = idCardExpiry,
            priceListId = priceListId,
        )

    // snapshotFlow emits the current text when the effect starts and again after changes, so a
    // match lookup runs at first composition and after edits to this field.
    LaunchedEffect(nameState) {
        snapshotFlow { nameState.text }
            .collectLatest {
                onImportantChange(toStateHolder())
            }
    }
    // Same lookup trigger for the first-name field; the key is the remembered state object, so
    // recomposition does not restart the effect.
    LaunchedEffect(
        addressState,
    ) {
        snapshotFlow { addressState.text }
            .collectLatest { onImportantChange(toStateHolder()) }
    }
    // Same trigger for the license-number field; the other fields only change what the next lookup
    // receives and never start one themselves.
    LaunchedEffect(idCardNumberState) {
        snapshotFlow { idCardNumberState.text }
            .collectLatest { onImportantChange(toStateHolder()) }
    }

    // Observe ViewState changes for data population
    LaunchedEffect(uiState.loadCustomerState) {
        // A null property leaves that field's current text untouched, but the two dates and the
        // price list id are assigned outright, so a null there clears what was entered. Setting
        // the three watched texts to new values can also start a match lookup through the effects
        // above.
        uiState.loadCustomerState?.let { customer ->
            customer.familyName?.let { nameState.setTextAndPlaceCursorAtEnd(it) }
            customer.givenNames?.let { addressState.setTextAndPlaceCursorAtEnd(it) }
            customer.addressStreet1?.let { birthPlaceState.setTextAndPlaceCursorAtEnd(it) }
            customer.postcode?.let { zipState.setTextAndPlaceCursorAtEnd(it) }
            customer.addressCity?.let { cityState.setTextAndPlaceCursorAtEnd(it) }
            customer.licenseNumber?.let { idCardNumberState.setTextAndPlaceCursorAtEnd(it) }
            customer.companyName?.let { companyState.setTextAndPlaceCursorAtEnd(it) }
            customer.addressStreet2?.let { contactPersonState.setTextAndPlaceCursorAtEnd(it) }
            customer.addressCountry?.let { countryState.setTextAndPlaceCursorAtEnd(it) }
            customer.regionState?.let { nationalityState.setTextAndPlaceCursorAtEnd(it) }
            customer.accountNumber?.let { licenseNumberState.setTextAndPlaceCursorAtEnd(it) }
            customer.taxId?.let { vatIdState.setTextAndPlaceCursorAtEnd(it) }
            customer.phoneNumber?.let { phoneState.setTextAndPlaceCursorAtEnd(it) }
            customer.email?.let { emailState.setTextAndPlaceCursorAtEnd(it) }
            idCardExpiry = customer.expiryDate
            birthDate = customer.dateOfBirth
            priceListId = customer.priceListId
            // Called only after every field has been written, so the view model hears that the
            // load was consumed once the form holds it; the effect runs again only when
            // loadCustomerState changes.
            onLoadedState()
        }
    }
    Column {
        // The column rule compares maxWidth with two minimum text-field widths plus the 16.dp cell
        // spacing; with a 280.dp minimum the limit is 576.dp, so 600.dp gives two columns and
        // 500.dp gives one. Weight gives the grid the height left over by the Save row.
        BoxWithConstraints(
            modifier = Modifier.weight(1f),
        ) {
            // Two columns only when two text fields fit side by side
            val columns = if (maxWidth > TextFieldDefaults.MinWidth * 2 + 16.dp) 2 else 1
            val customer = uiState.customer
            // The same grid state also drives the scrollbar drawn over the grid.
            val gridState = rememberLazyGridState()
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                state = gridState,
                contentPadding = PaddingValues(horizontal = screenPadding()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Front and back pictures share the first row in two-column mode; each gets the
                // customer's stored picture and uiState's updated one, and its click handler
                // passes the matching label to captureLicense.
                item {
                    LicensePicture(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .aspectRatio(1.5f, true),
                        customer?.licenseFront,
                        uiState.updatedFront,
                        stringResource(Res.string.license_front),
                        { selectFrontLabel(captureLicense) },
                    )
                }
                item {
                    LicensePicture(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .aspectRatio(1.5f, true),
                        customer?.licenseBack,
                        uiState.updatedBack,
                        stringResource(Res.string.license_back),
                        { selectBackLabel(captureLicense) },
                    )
                }
                // Spanning all columns keeps the price list dropdown on its own row.
                item(span = {
                    GridItemSpan(columns)
                }) {
                    // Falls back to the default price list when none is selected
                    val selected =
                        uiState.priceLists.firstOrNull { it.id == priceListId }
                            ?: uiState.priceLists.firstOrNull { it.isDefault }
                    // Shows the picked or loaded list, else the default one; with no match and no
                    // default, or an empty list, the field is not drawn. Picking writes only the
                    // id, and names that are blank show the unnamed label.
                    if (selected != null) {
                        DropdownField(
                            selected,
                            uiState.priceLists,
                            stringResource(Res.string.price_list),
                            { priceListId = it.id },
                            itemLabel = { it.name.ifBlank { stringResource(Res.string.price_list_unnamed) } },
                        )
                    }
                }
                // Last and first name form one row in two-column mode; together with the license
                // number they are the fields watched for matches.
                item {
                    FormTextField(nameState, Res.string.last_name, 80, focusDirection = FocusDirection.Right)
                }
                item {
                    FormTextField(addressState, Res.string.first_name, 40)
                }
                item(span = {
                    GridItemSpan(columns)
                }) {
                    FormTextField(birthPlaceState, Res.string.address_line_1, 100)
                }
                item {
                    FormTextField(zipState, Res.string.customer_zip, 25)
                }
                item {
                    FormTextField(cityState, Res.string.customer_city, 25)
                }
                item {
                    FormTextField(idCardNumberState, Res.string.customer_license_number, 50)
                }
                item {
                    DatePickerField(idCardExpiry, { idCardExpiry = it }, Res.string.customer_id_card_expiry)
                }
                item {
                    DatePickerField(birthDate, { birthDate = it }, Res.string.customer_birth_date)
                }
                if (columns > 1) {
                    // Empty cell so the following fields start in the first column
                    item {}
                }
                item {
                    FormTextField(companyState, Res.string.customer_company, 100)
                }
                item {
                    FormTextField(contactPersonState, Res.string.address_line_2, 100)
                }
                item {
                    FormTextField(countryState, Res.string.customer_country, 50)
                }
                item {
                    FormTextField(nationalityState, Res.string.address_region, 50)
                }
                item {
                    FormTextField(licenseNumberState, Res.string.customer_account_number, 50)
                }
                item {
                    FormTextField(vatIdState, Res.string.taxId, 50)
                }
                item {
                    FormTextField(
                        phoneState,
                        Res.string.customer_phone,
                        25,
                        keyboardType = KeyboardType.Phone,
                    )
                }
                item {
                    FormTextField(
                        emailState,
                        Res.string.customer_email,
                        255,
                        keyboardType = KeyboardType.Email,
                    )
                }
            }
            // Aligned to the end of the BoxWithConstraints and drawn over the grid, filling its
            // height.
            val scrollbarModifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight()
            val style = scrollbarStyle()
            VerticalScrollbar(adapter = rememberScrollbarAdapter(gridState), style = style, modifier = scrollbarModifier)
        }
        // The Save row sits below the weighted grid, so it stays in view while the grid scrolls.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(),
        ) {
            // Save always sends a fresh snapshot of every field, including the null price list id
            // when the user never picked one.
            Button(
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .padding(horizontal = screenPadding(), vertical = 8.dp),
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
                onClick = {
                    saveCustomer(toStateHolder())
                },
            ) {
                Icon(Icons.Default.Save, contentDescription = null)
                Spacer(Modifier.size(ButtonDefaults.IconSpacing))
                Text(stringResource(Res.string.save))
            }
        }
    }
}

/**
 * Asks whether to use or merge with a customer the view model matched, once per matched id. `last`
 * records the id the user has answered or dismissed, and the dialog is drawn only while the
 * current match differs from it.
 */
@Composable
private fun MatchedCustomerDialog(
    customerId: CustomerId?,
    matchedCustomer: Customer,
    selectCustomer: (CustomerId) -> Unit,
    mergeWith: (CustomerId) -> Unit,
) {
    // Kept as a string so rememberSaveable can store it across recreation; a match with a
    // different id shows the dialog again.
    val matchedId = matchedCustomer.id.toString()
    var last: String? by rememberSaveable { mutableStateOf(null) }
    if (last != matchedId) {
        // Every exit sets last first, so the dialog hides on the next recomposition whatever the
        // callbacks do.
        AlertDialog(
            onDismissRequest = {
                last = matchedId
            },
            confirmButton = {
                ConfirmButton(onClick = {
                    last = matchedId
                    if (customerId == null) {
                        // With no id the form holds a customer not yet stored, so confirming
                        // switches to the matched record.
                        selectCustomer(matchedCustomer.id)
                    } else {
                        // An existing customer is merged with the match instead.
                        mergeWith(matchedCustomer.id)
                    }
                })
            },
            dismissButton = {
                CancelButton(onClick = {
                    last = matchedId
                })
            },
            title = {
                Text(stringResource(Res.string.matched_customer_title))
            },
            text = {
                Column {
                    // The message mirrors the confirm action above, so the user sees whether
                    // confirming selects or merges.
                    if (customerId == null) {
                        Text(stringResource(Res.string.matched_customer_found))
                    } else {
                        Text(stringResource(Res.string.matched_customer_merge))
                    }
                    // An absent name becomes an empty string in the name line, and the town is
                    // added through matched_customer_details only when present; a match without a
                    // town shows just the name line.
                    Text(
                        stringResource(Res.string.matched_customer_name, matchedCustomer.name ?: "").let { nameLine ->
                            if (matchedCustomer.address.town != null) {
                                stringResource(
                                    Res.string.matched_customer_details,
                                    nameLine,
                                    matchedCustomer.address.town ?: "",
                                )
                            } else {
                                nameLine
                            }
                        },
                    )
                }
            },
        )
    }
}

/**
 * Offers one scanned image file for the license sides. Dismissing the dialog and pressing Ignore
 * call the same handler, so every way out calls one of the three handlers.
 */
@Composable
private fun NewImageDialog(
    path: Path,
    ignore: () -> Unit,
    addAsFront: () -> Unit,
    addAsBack: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = ignore,
        confirmButton = {
            TextButton(onClick = ignore) {
                Text(stringResource(Res.string.ignore))
            }
        },
        title = {
            Text(stringResource(Res.string.new_image_title))
        },
        text = {
            Column {
                // Only the file name from the path is shown.
                Text(stringResource(Res.string.new_image_found, path.name))
                TextButton(onClick = addAsFront) {
                    Text(stringResource(Res.string.add_as_front))
                }
                TextButton(onClick = addAsBack) {
                    Text(stringResource(Res.string.add_as_back))
                }
            }
        },
    )
}

/**
 * Passes the front label to the capture callback for the front picture's click handler.
 */
private fun selectFrontLabel(function: (LicensePictureLabel) -> Unit) {
    function(LicensePictureLabel.Front)
}

/**
 * Passes the back label to the capture callback for the back picture's click handler.
 */
private fun selectBackLabel(function: (LicensePictureLabel) -> Unit) {
    function(LicensePictureLabel.Back)
}
