/*
 * Renders an account settings form from the account the view model exposes and hands an edited
 * copy back to it. AccountSettingsScreen collects the view model's account state and edit
 * permission. A null account shows only a message; otherwise both values go to
 * AccountSettingsContent inside Banners. AccountSettingsContent seeds one saveable text or boolean
 * state per AccountState property from the incoming account, keyed on that account so a newly
 * emitted one replaces local edits. The values are read back only when OK is pressed, when a fresh
 * AccountState is built from them and passed to the view model's save function.
 */
package com.dortano.compose.screens.accountsettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.accountSettingsTitle
import com.dortano.compose.generated.resources.address1Label
import com.dortano.compose.generated.resources.address2Label
import com.dortano.compose.generated.resources.cashDrawerLabel
import com.dortano.compose.generated.resources.countryLabel
import com.dortano.compose.generated.resources.emailLabel
import com.dortano.compose.generated.resources.leadsAutoSubmitLabel
import com.dortano.compose.generated.resources.leadsPasswordLabel
import com.dortano.compose.generated.resources.leadsStoreIdLabel
import com.dortano.compose.generated.resources.leadsUsernameLabel
import com.dortano.compose.generated.resources.nameLabel
import com.dortano.compose.generated.resources.noAccountText
import com.dortano.compose.generated.resources.ok
import com.dortano.compose.generated.resources.phoneNumberLabel
import com.dortano.compose.generated.resources.postcodeLabel
import com.dortano.compose.generated.resources.regionLabel
import com.dortano.compose.generated.resources.roundingIncrementLabel
import com.dortano.compose.generated.resources.signatureMessageLabel
import com.dortano.compose.generated.resources.townLabel
import com.dortano.compose.components.ActionTextField
import com.dortano.compose.components.Banners
import com.dortano.compose.components.FormTextField
import com.dortano.compose.components.CheckboxSetting
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.theme.screenPadding

import org.jetbrains.compose.resources.stringResource

/**
 * Entry composable for the screen. It holds no form state itself: it reads the two flows from
 * viewModel and passes navigateBack straight to ScreenScaffold.
 */
@Composable
fun AccountSettingsScreen(
        viewModel: AccountEditViewModel,
        navigateBack: () -> Unit
) {
        // ScreenScaffold receives the localized title and the back callback; everything below is
        // its content lambda, so the flows are collected inside it.
        ScreenScaffold(
                title = stringResource(Res.string.accountSettingsTitle),
                navigateBack = navigateBack
        ) {
                // collectAsState() with no initial value means state is a StateFlow. Its current
                // value is read here, so each emission recomposes this block, and a null value
                // selects the empty branch below.
                val editAccount = viewModel.state.collectAsState().value
                // Delegated with by so isCanEdit reads as a plain Boolean; a change recomposes
                // this block, which Banners and the content's OK button both depend on.
                val isCanEdit by viewModel.canEdit.collectAsState()

                // With no account, only the noAccountText message is shown, pinned to the top
                // centre with 16dp padding; no form fields or save action are composed in this
                // case.
                if (editAccount == null) {
                        Box(
                                modifier = Modifier.fillMaxSize()
                        ) { Text(stringResource(Res.string.noAccountText), modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(16.dp)) }
                } else {
                        // The same isCanEdit value goes to Banners and to the content, so the
                        // wrapper and the presence of the OK button agree. viewModel::save is
                        // passed as a bound function reference, so the content never touches the
                        // view model directly.
                        Banners(isCanEdit = isCanEdit) {
                                AccountSettingsContent(
                                        accountState = editAccount,
                                        canEdit = isCanEdit,
                                        saveAccount = viewModel::save
                                )
                        }
                }
        }
}

/**
 * accountState supplies only initial values. Edits live in local saveable state until saveAccount
 * is invoked with a newly built AccountState, so this composable can be driven by anything that
 * provides an account and a save callback.
 */
@Composable
fun AccountSettingsContent(
        accountState: AccountState,
        canEdit: Boolean,
        saveAccount: (AccountState) -> Unit
) {
        // Each field state is keyed on accountState, so when an account not equal to the previous
        // one arrives, the state is rebuilt from it and unsaved edits are dropped. While the key
        // is unchanged, TextFieldState.Saver lets typed text survive configuration changes and
        // state restoration. For example, typing a new town and then receiving a different account
        // from the view model replaces the typed town with the emitted one.
        val nameState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.name)
        }
        val address1State = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.address1)
        }
        val address2State = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.address2)
        }
        val townState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.town)
        }
        val regionState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.region)
        }
        val postcodeState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.postcode)
        }
        val countryState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.country)
        }
        val emailState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.email)
        }
        val phoneNumberState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.phoneNumber)
        }
        val roundingIncrementState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.roundingIncrement)
        }
        val signatureMessageState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.signatureMessage)
        }
        val leadsUsernameState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.leadsUsername)
        }
        val leadsPasswordState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.leadsPassword)
        }
        val leadsStoreIdState = rememberSaveable(accountState, saver = TextFieldState.Saver) {
                TextFieldState(accountState.leadsStoreId)
        }
        // The two booleans use the same key but the default saver, since a Boolean held in
        // mutableStateOf can be saved without a custom Saver; the checkboxes below write to these
        // vars directly.
        var leadsAutoSubmit by rememberSaveable(accountState) { mutableStateOf(accountState.leadsAutoSubmit) }
        var cashDrawerEnabled by rememberSaveable(accountState) { mutableStateOf(accountState.cashDrawerEnabled) }

        // SpaceBetween together with the weighted Box below lets the form take all spare height,
        // while the OK row, when present, sits at the bottom.
        Column(
                modifier = Modifier.padding(vertical = 8.dp),
                verticalArrangement = Arrangement.SpaceBetween
        ) {
                // weight(1f) makes this Box take whatever height remains after the unweighted
                // button row is measured, so the row keeps its space below the form.
                Box(
                        modifier = Modifier.weight(1f)
                ) {
                        // Fields appear in this order, 16dp apart, with horizontal screen padding
                        // supplied as content padding rather than as a modifier.
                        SpacedColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(16.dp),
                                contentPadding = PaddingValues(horizontal = screenPadding())
                        ) {
                                // maxLength values passed to FormTextField differ per field: 100
                                // for name and both address lines, 50 for town, region, postcode,
                                // country, rounding increment and the leads username and password,
                                // 25 for phone, 255 for email, 500 for the signature message and
                                // 16 for the store id.
                                FormTextField(
                                        state = nameState,
                                        label = Res.string.nameLabel,
                                        maxLength = 100
                                )
                                FormTextField(
                                        state = address1State,
                                        label = Res.string.address1Label,
                                        maxLength = 100
                                )
                                FormTextField(
                                        state = address2State,
                                        label = Res.string.address2Label,
                                        maxLength = 100
                                )
                                FormTextField(
                                        state = townState,
                                        label = Res.string.townLabel,
                                        maxLength = 50
                                )
                                FormTextField(
                                        state = regionState,
                                        label = Res.string.regionLabel,
                                        maxLength = 50
                                )
                                // KeyboardType only selects the on-screen keyboard layout, so the
                                // postcode still reaches AccountState as free text with no numeric
                                // check in this composable.
                                FormTextField(
                                        state = postcodeState,
                                        label = Res.string.postcodeLabel,
                                        keyboardType = KeyboardType.Number,
                                        maxLength = 50
                                )
                                FormTextField(
                                        state = countryState,
                                        label = Res.string.countryLabel,
                                        maxLength = 50
                                )
                                FormTextField(
                                        state = phoneNumberState,
                                        label = Res.string.phoneNumberLabel,
                                        maxLength = 25,
                                        keyboardType = KeyboardType.Phone
                                )
                                FormTextField(
                                        state = emailState,
                                        label = Res.string.emailLabel,
                                        maxLength = 255,
                                        keyboardType = KeyboardType.Email
                                )
                                // The rounding increment is edited and saved as a String; this
                                // composable does no parsing, so a value typed as "0.05" is saved
                                // exactly as "0.05".
                                FormTextField(
                                        state = roundingIncrementState,
                                        label = Res.string.roundingIncrementLabel,
                                        keyboardType = KeyboardType.Number,
                                        maxLength = 50
                                )
                                FormTextField(
                                        state = signatureMessageState,
                                        label = Res.string.signatureMessageLabel,
                                        maxLength = 500
                                )
                                FormTextField(
                                        state = leadsUsernameState,
                                        label = Res.string.leadsUsernameLabel,
                                        maxLength = 50
                                )
                                // The focus manager is read here in composable scope because a
                                // CompositionLocal cannot be read inside the keyboard action
                                // lambda, which runs outside composition.
                                val focusManager = LocalFocusManager.current
                                // Unlike the other fields, this one declares ImeAction.Next with
                                // its own handler, so pressing the keyboard's action key moves
                                // focus forward, toward the store id field that follows in this
                                // order.
                                ActionTextField(
                                        state = leadsPasswordState,
                                        label = Res.string.leadsPasswordLabel,
                                        maxLength = 50,
                                        imeAction = ImeAction.Next,
                                        onKeyboardAction = KeyboardActionHandler { focusManager.moveFocus(FocusDirection.Next)},
                                )
                                // The store id has the shortest length limit in the form, 16, and
                                // like the other numeric-keyboard fields it is kept as text.
                                FormTextField(
                                        state = leadsStoreIdState,
                                        label = Res.string.leadsStoreIdLabel,
                                        keyboardType = KeyboardType.Number,
                                        maxLength = 16
                                )
                                // Checkbox changes only update the local vars; nothing reaches the
                                // view model until OK is pressed.
                                CheckboxSetting(
                                        label = stringResource(Res.string.leadsAutoSubmitLabel),
                                        checked = leadsAutoSubmit,
                                        onCheckedChange = { leadsAutoSubmit = it }
                                )
                                CheckboxSetting(
                                        label = stringResource(Res.string.cashDrawerLabel),
                                        checked = cashDrawerEnabled,
                                        onCheckedChange = { cashDrawerEnabled = it }
                                )
                        }
                }

                // When canEdit is false the OK row is not composed at all, so saveAccount cannot
                // be called from this screen and any edits stay only in local state.
                if (canEdit)
                        Row(
                                modifier = Modifier
                                        .padding(horizontal = screenPadding())
                                        .fillMaxWidth(),
                                horizontalArrangement = Arrangement.End
                        ) {
                                // onClick reads every field's current text at click time and
                                // copies it into a new AccountState. Named arguments make property
                                // order irrelevant, and text.toString() turns each field's
                                // CharSequence into a String. Untouched fields therefore save
                                // their seeded values, and an edited one saves exactly what was
                                // typed.
                                Button(
                                        content = { Text(stringResource(Res.string.ok)) },
                                        onClick = {
                                                saveAccount(
                                                        AccountState(
                                                                name = nameState.text.toString(),
                                                                address1 = address1State.text.toString(),
                                                                address2 = address2State.text.toString(),
                                                                town = townState.text.toString(),
                                                                region = regionState.text.toString(),
                                                                postcode = postcodeState.text.toString(),
                                                                country = countryState.text.toString(),
                                                                phoneNumber =
                                                                        phoneNumberState.text.toString(),
                                                                email = emailState.text.toString(),
                                                                roundingIncrement =
                                                                        roundingIncrementState.text
                                                                                .toString(),
                                                                signatureMessage =
                                                                        signatureMessageState.text
                                                                                .toString(),
                                                                leadsUsername = leadsUsernameState
                                                                        .text
                                                                        .toString(),
                                                                leadsPassword = leadsPasswordState
                                                                        .text
                                                                        .toString(),
                                                                leadsStoreId = leadsStoreIdState
                                                                        .text
                                                                        .toString(),
                                                                leadsAutoSubmit = leadsAutoSubmit,
                                                                cashDrawerEnabled = cashDrawerEnabled
                                                        )
                                                )
                                        }
                                )
                        }
        }
}
