/*
 * Shows an edit form for one commodity, driven by the view model's state. CommodityScreen chooses
 * between a loading message, a no-categories message and the form, and calls navigateBack once the
 * state raises its navigateBack flag. CommodityContent keeps every field in local remembered state
 * seeded from the loaded commodity, re-checks the name as it is typed, and on save hands the
 * current field values to submitCommodity. submitCommodity then builds a CommoditySave and passes
 * it to viewModel::save.
 */
package com.dortano.compose.screens.commodity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.Banners
import com.dortano.compose.components.DropdownField
import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.CheckboxSetting
import com.dortano.compose.components.LabeledTextField
import com.dortano.compose.components.LocalCanEdit
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.background_color
import com.dortano.compose.generated.resources.button_name
import com.dortano.compose.generated.resources.category
import com.dortano.compose.generated.resources.commodity
import com.dortano.compose.generated.resources.delete
import com.dortano.compose.generated.resources.loading
import com.dortano.compose.generated.resources.no_categories
import com.dortano.compose.generated.resources.public_price
import com.dortano.compose.generated.resources.purchasable
import com.dortano.compose.generated.resources.save
import com.dortano.compose.generated.resources.sellable
import com.dortano.compose.generated.resources.text_color
import com.dortano.compose.generated.resources.unit_of_measure
import com.dortano.compose.generated.resources.vehicle
import com.dortano.core.model.Category
import com.dortano.core.model.CommodityId
import com.dortano.core.model.CommoditySave
import com.dortano.core.model.weight.UnitOfMeasure
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun CommodityScreen(viewModel: CommodityEditViewModel, navigateBack: () -> Unit) {
    // collectAsState recomposes this screen each time the view model emits a new state, so every
    // branch below reads the latest flags.
    val uiState = viewModel.state.collectAsState().value

    ScreenScaffold(
        title = stringResource(Res.string.commodity),
        navigateBack = navigateBack,
        actions = {
            if (uiState.canSave()) {
                IconButton(
                    onClick = { viewModel.delete() },
                    enabled = !uiState.busy
                ) {
                    Text(stringResource(Res.string.delete))
                }
            }
        }
    ) {
        if (uiState.loaded) {
            // This check must come before CommodityContent, because that function calls
            // categories.first(), which throws NoSuchElementException on an empty list.
            if (uiState.categories.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    Text(
                        stringResource(Res.string.no_categories),
                        modifier = Modifier.align(Alignment.TopCenter).padding(16.dp)
                    )
                }
            } else {
                // Banners gets canEdit, and the form inside reads edit permission separately from
                // uiState.canEdit and LocalCanEdit.
                Banners(uiState.canEdit) {
                    CommodityContent(uiState, viewModel::save)
                }
            }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Text(
                    stringResource(Res.string.loading),
                    modifier = Modifier.align(Alignment.TopCenter).padding(16.dp)
                )
            }
        }
    }

    // The effect is keyed on the flag, so it runs again whenever the flag flips. Only a true value
    // triggers navigation, so a false-to-true change navigates once.
    LaunchedEffect(uiState.navigateBack) {
        if (uiState.navigateBack) {
            navigateBack()
        }
    }
}

@Composable
fun CommodityContent(
    uiState: CommodityUiState,
    saveCommodity: (CommoditySave) -> Unit,
) {
    val commodity = uiState.commodity
    val categories: List<Category> = uiState.categories
    // remember has no keys, so the id is fixed on first composition. A new commodity gets one
    // fresh CommodityId() that every save click from this form reuses.
    val commodityId = remember {
        commodity?.id ?: CommodityId()
    }
    // The initial text is used only when the state is first created, so a later change to
    // uiState.commodity does not overwrite what the user has typed.
    val nameState =
        rememberTextFieldState(commodity?.name.orEmpty())
    // A null value means the name is acceptable, and the Save button stays disabled while this
    // holds a message.
    val nameError = remember { mutableStateOf<StringResource?>(null) }
    val buttonNameState =
        rememberTextFieldState(commodity?.buttonName.orEmpty())

    val textColor =
        rememberTextFieldState(commodity?.textColor.orEmpty())
    val backgroundColor =
        rememberTextFieldState(commodity?.backgroundColor.orEmpty())

    // This state is keyed on commodity and the default unit, so a change to either resets the
    // selection. It takes the commodity's own unit, or the default when creating a new commodity.
    val unitOfMeasure = rememberSaveable(commodity, uiState.defaultUnitOfMeasure) {
        mutableStateOf(commodity?.unitOfMeasure ?: uiState.defaultUnitOfMeasure)
    }
    // Plain remember is used here, not rememberSaveable, so this choice is not restored after
    // activity recreation. If the commodity's categoryId matches no loaded category, the first
    // category is selected instead.
    val category = remember {
        mutableStateOf(
            if (commodity != null) {
                categories.firstOrNull { category: Category -> category.id == commodity.categoryId }
                    ?: categories.first()
            } else {
                categories.first()
            }
        )
    }
    // For a new commodity isVehicle starts false, while purchasable, sellable and publicPrice
    // start true.
    val isVehicle = rememberSaveable {
        mutableStateOf(commodity?.isVehicle ?: false)
    }
    val purchasable = rememberSaveable {
        mutableStateOf(commodity?.purchasable ?: true)
    }
    val sellable = rememberSaveable {
        mutableStateOf(commodity?.sellable ?: true)
    }
    val publicPrice = rememberSaveable {
        mutableStateOf(commodity?.publicPrice ?: true)
    }
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        SpacedColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),

            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Re-validates the name whenever its text changes
            LaunchedEffect(nameState) {
                // snapshotFlow emits only when the text actually changes. collectLatest cancels a
                // lookup that is still running when newer text arrives, so only the latest text's
                // lookup can finish and set nameError.
                snapshotFlow { nameState.text.toString() }.collectLatest { text ->
                    CommodityNameLookup(uiState, commodityId, nameError).lookupName(text)
                }
            }

            // Only this field passes nameError, so it is the one field that shows a validation
            // message.
            FormTextField(
                state = nameState,
                label = Res.string.commodity,
                maxLength = 50,
                error = nameError.value
            )

            FormTextField(
                state = buttonNameState,
                label = Res.string.button_name,
                maxLength = 50
            )

            LabeledTextField(
                state = textColor,
                label = stringResource(Res.string.text_color)
            )

            LabeledTextField(
                state = backgroundColor,
                label = stringResource(Res.string.background_color)
            )

            // Every UnitOfMeasure entry is offered, and each is labelled by its enum name rather
            // than a localized string.
            DropdownField(
                selected = unitOfMeasure.value,
                options = UnitOfMeasure.entries,
                label = stringResource(Res.string.unit_of_measure),
                onSelected = { unitOfMeasure.value = it },
                itemLabel = { it.name }
            )
            DropdownField(
                selected = category.value,
                options = categories,
                label = stringResource(Res.string.category),
                onSelected = { category.value = it },
                itemLabel = { it.name }
            )

            CheckboxSetting(
                label = stringResource(Res.string.vehicle),
                checked = isVehicle.value,
                onCheckedChange = { isVehicle.value = it },
                modifier = Modifier.fillMaxWidth()
            )

            CheckboxSetting(
                label = stringResource(Res.string.purchasable),
                checked = purchasable.value,
                onCheckedChange = { purchasable.value = it },
                modifier = Modifier.fillMaxWidth()
            )

            // Public price can be edited only while purchasable is checked and editing is allowed.
            // Unchecking purchasable leaves publicPrice unchanged, and its value is still
            // submitted.
            CheckboxSetting(
                label = stringResource(Res.string.public_price),
                checked = publicPrice.value,
                onCheckedChange = { publicPrice.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = if (purchasable.value) LocalCanEdit.current else false
            )

            CheckboxSetting(
                label = stringResource(Res.string.sellable),
                checked = sellable.value,
                onCheckedChange = { sellable.value = it },
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Read-only users see the fields but no Save button.
        if (uiState.canEdit) {
            Spacer(Modifier.height(16.dp))
            // The button is disabled while a request is busy or the name lookup has reported an
            // error.
            Button(onClick = {
                submitCommodity(
                    onSave = saveCommodity,
                    commodityId = commodityId,
                    uiState = uiState,
                    name = nameState,
                    buttonName = buttonNameState,
                    textColor = textColor,
                    backgroundColor = backgroundColor,
                    unitOfMeasure = unitOfMeasure,
                    category = category,
                    isVehicle = isVehicle,
                    purchasable = purchasable,
                    sellable = sellable,
                    publicPrice = publicPrice
                )
            }, modifier = Modifier.fillMaxWidth(), enabled = !uiState.busy && nameError.value == null) {
                Text(stringResource(Res.string.save))
            }
        }
    }
}

/**
 * The state holders are passed in, not their values, so the CommoditySave reflects whatever the
 * fields hold at the moment of the click.
 */
private fun submitCommodity(
    onSave: (CommoditySave) -> Unit,
    commodityId: CommodityId,
    uiState: CommodityUiState,
    name: TextFieldState,
    buttonName: TextFieldState,
    textColor: TextFieldState,
    backgroundColor: TextFieldState,
    unitOfMeasure: MutableState<UnitOfMeasure>,
    category: MutableState<Category>,
    isVehicle: MutableState<Boolean>,
    purchasable: MutableState<Boolean>,
    sellable: MutableState<Boolean>,
    publicPrice: MutableState<Boolean>
) {
    onSave(
        CommoditySave(
            id = commodityId,
            accountId = uiState.accountId,
            name = name.text.toString().trim(),
            buttonName = buttonName.text.toString().trim().ifBlank { null },

            categoryId = category.value.id,
            unitOfMeasure = unitOfMeasure.value,
            isVehicle = isVehicle.value,
            textColor = textColor.text.toString().trim().ifBlank { null },
            backgroundColor = backgroundColor.text.toString().trim().ifBlank { null },
            purchasable = purchasable.value,
            sellable = sellable.value,
            publicPrice = publicPrice.value
        )
    )
}
