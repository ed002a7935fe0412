/*
 * Renders the payment step for a ticket: its total, a cash or check choice with the till's cash
 * balance, a switch for signing, a fingerprint section, an optional LeadsOnline button and a queue
 * of error dialogs. PaymentScreen collects the view model's state and keeps the chosen method and
 * check number. PaymentChoiceScreen builds the title and turns view model methods into callbacks.
 * PaymentContent owns the sign switch, the overdraw dialog and a coroutine scope. A pay click goes
 * through the overdraw check, then awaits the payment, and only then opens the signature screen or
 * calls onDone; a till chosen in the picker is optionally bound to the device before paying.
 */
package com.dortano.compose.screens.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.check_number
import com.dortano.compose.generated.resources.error
import com.dortano.compose.generated.resources.ok
import com.dortano.compose.generated.resources.pay_anyway
import com.dortano.compose.generated.resources.payment_button
import com.dortano.compose.generated.resources.payment_button_inactive
import com.dortano.compose.generated.resources.payment_button_inactive_sign
import com.dortano.compose.generated.resources.payment_button_sale
import com.dortano.compose.generated.resources.payment_button_sale_sign
import com.dortano.compose.generated.resources.payment_button_sign
import com.dortano.compose.generated.resources.payment_method
import com.dortano.compose.generated.resources.payment_method_cash
import com.dortano.compose.generated.resources.payment_method_check
import com.dortano.compose.generated.resources.payment_title
import com.dortano.compose.generated.resources.payment_title_no_ticket
import com.dortano.compose.generated.resources.payment_title_sale
import com.dortano.compose.generated.resources.sign_ticket
import com.dortano.compose.generated.resources.ticket_total
import com.dortano.compose.generated.resources.ticket_total_negative
import com.dortano.compose.generated.resources.till_balance
import com.dortano.compose.generated.resources.till_overdraw_message
import com.dortano.compose.generated.resources.till_overdraw_title
import com.dortano.compose.theme.statusPalette
import com.dortano.compose.util.LocalAccount
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.format
import com.dortano.core.data.leads.usesLeadsOnline
import com.dortano.core.model.ErrorMessage
import com.dortano.core.model.LeadsState
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.Ticket
import com.dortano.core.model.displayNumber
import com.dortano.core.model.isPayable
import com.dortano.core.model.isSale
import com.dortano.core.model.leads.Lead
import com.dortano.core.model.till.TillStationId
import com.dortano.core.model.total
import io.fluidsonic.currency.Currency
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import org.jetbrains.compose.resources.stringResource

/**
 * Holds the payment method and check number in rememberSaveable state, starting at Cash and an
 * empty string, so they survive configuration changes while the view model holds everything else.
 * completePayment hands both, together with the raw value of the chosen till id (null when no till
 * was chosen), to viewModel.pay and returns its status so callers can await it.
 */
@Composable
fun PaymentScreen(
    viewModel: PaymentViewModel,
    showSignature: () -> Unit,
    onDone: () -> Unit,
    navigateToTillStations: () -> Unit,
    navigateBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    var paymentMethod by rememberSaveable { mutableStateOf(PaymentMethod.Cash) }
    var checkNumber by rememberSaveable { mutableStateOf("") }

    PaymentChoiceScreen(
        uiState = state,
        viewModel = viewModel,
        paymentMethod = paymentMethod,
        checkNumber = checkNumber,
        paymentMethodSelected = { paymentMethod = it },
        setCheckNumber = { checkNumber = it },
        completePayment = { viewModel.pay(paymentMethod, checkNumber, it?.value) },
        showSignature = showSignature,
        onDone = onDone,
        navigateToTillStations = navigateToTillStations,
        navigateBack = navigateBack,
    )
}

/**
 * Picks the title from the ticket: a sale gets the sale title and any other ticket the plain one,
 * both with the display number or "--" when it is null; with no ticket loaded the no-ticket title
 * is used. For example, a sale ticket without a display number reads as the sale title with "--".
 * It then passes the UI state fields one by one into PaymentContent.
 */
@Composable
fun PaymentChoiceScreen(
    uiState: PaymentUiState,
    viewModel: PaymentViewModel,
    paymentMethod: PaymentMethod,
    checkNumber: String,
    paymentMethodSelected: (PaymentMethod) -> Unit,
    setCheckNumber: (String) -> Unit,
    completePayment: suspend (TillStationId?) -> PaymentStatus,
    showSignature: () -> Unit,
    onDone: () -> Unit,
    navigateToTillStations: () -> Unit,
    navigateBack: () -> Unit,
) {
    // The account is read from the composition local only to decide whether the LeadsOnline button
    // is shown.
    val account = LocalAccount.current
    val ticket = uiState.ticket
    val title = if (ticket != null) {
        stringResource(
            if (ticket.isSale()) Res.string.payment_title_sale
            else Res.string.payment_title,
            ticket.displayNumber ?: "--",
        )
    } else {
        stringResource(Res.string.payment_title_no_ticket)
    }

    ScreenScaffold(title, navigateBack) {
        // bindDeviceToTill unwraps the till id to its value before calling the view model, and its
        // Boolean result decides whether selectTill goes on to pay.
        PaymentContent(
            ticket = ticket,
            fingerprint = uiState.fingerprintImage,
            leadsSubmitStatus = uiState.leadsSubmitStatus,
            busy = uiState.busy,
            paymentMethod = paymentMethod,
            checkNumber = checkNumber,
            tillState = uiState.tillState,
            showTillPicker = uiState.showTillPicker,
            canManageTills = uiState.canManageTills,
            availableTills = uiState.availableTills,
            errorMessages = uiState.errorMessages,
            paymentMethodSelected = paymentMethodSelected,
            setCheckNumber = setCheckNumber,
            saveFingerprint = viewModel::attachReceipt,
            showSignature = showSignature,
            completePayment = completePayment,
            bindDeviceToTill = { viewModel.bindTillDevice(it.value) },
            dismissTillPicker = viewModel::dismissTillPicker,
            navigateToTillStations = navigateToTillStations,
            onDone = onDone,
            usesLeadsOnline = account.usesLeadsOnline(),
            submitToLeadsOnline = viewModel::refreshLeads,
            dismissError = viewModel::removeError,
        )
    }
}

/**
 * Owns the local UI state that the view model does not hold and decides what happens after a pay
 * click. Signing state is keyed on the ticket's signature, so a signature arriving resets the
 * switch to off.
 */
@Composable
fun PaymentContent(
    ticket: Ticket?,
    fingerprint: Path?,
    leadsSubmitStatus: LeadsState<Lead>,
    busy: Boolean,
    paymentMethod: PaymentMethod,
    checkNumber: String,
    tillState: TillCashState?,
    showTillPicker: Boolean,
    canManageTills: Boolean,
    availableTills: List<TillOption>,
    errorMessages: List<ErrorMessage>,
    paymentMethodSelected: (PaymentMethod) -> Unit,
    setCheckNumber: (String) -> Unit,
    saveFingerprint: (Path) -> Unit,
    showSignature: () -> Unit,
    completePayment: suspend (TillStationId?) -> PaymentStatus,
    bindDeviceToTill: suspend (TillStationId) -> Boolean,
    dismissTillPicker: () -> Unit,
    navigateToTillStations: () -> Unit,
    onDone: () -> Unit,
    usesLeadsOnline: Boolean,
    submitToLeadsOnline: () -> Unit,
    dismissError: (ErrorMessage) -> Unit,
) {
    // Signing is switched on by default while the ticket has no signature yet
    var sign by rememberSaveable(ticket?.signature) { mutableStateOf(ticket?.signature == null) }
    // Coroutines launched from this scope are cancelled when this content leaves the composition,
    // so an awaited payment that outlives the screen never reaches showSignature or onDone.
    val scope = rememberCoroutineScope()
    // Plain remember rather than rememberSaveable, so an open overdraw dialog is not restored
    // after recreation.
    var showOverdrawWarning by remember { mutableStateOf(false) }

    // The payment is awaited before moving on, so the signature screen or onDone only runs once
    // the ticket is paid (a till still to choose shows the picker instead); a ticket that isn't
    // payable moves on at once. Signing is offered only when a ticket exists.
    val pay: (TillStationId?) -> Unit = { tillStationId ->
        scope.launch {
            // The || short-circuits, so completePayment is never called for a ticket that isn't
            // payable. Any status other than Paid keeps the user on this screen.
            if (!ticket.isPayable() || completePayment(tillStationId) is PaymentStatus.Paid) {
                if (sign && ticket != null) showSignature() else onDone()
            }
        }
    }
    // The picker is closed before the coroutine starts. With bind set, payment waits for the
    // device binding and is skipped when binding returns false; without it, the chosen till is
    // used for this payment only.
    val selectTill: (TillStationId, Boolean) -> Unit = { tillStationId, bind ->
        dismissTillPicker()
        scope.launch {
            if (!bind || bindDeviceToTill(tillStationId)) pay(tillStationId)
        }
    }
    // Only a cash payment on a payable ticket with a known till state is checked. For example, an
    // expected balance of 50 and a total of 80 give -30, which opens the warning. A check payment,
    // or a missing till state, goes straight to pay(null).
    val payClicked = {
        val total = ticket?.total()
        // Cash payments that would leave the till below zero need a confirmation first
        val balanceAfter =
            if (ticket.isPayable() && paymentMethod == PaymentMethod.Cash && tillState != null && total != null) {
                tillState.expectedBalance - total
            } else {
                null
            }
        if (balanceAfter != null && balanceAfter < Money.ZERO) {
            // The dialog's confirm button later calls pay(null) itself, so nothing is paid until
            // the user confirms.
            showOverdrawWarning = true
        } else {
            pay(null)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Card {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                TicketTotal(ticket)
                HorizontalDivider()
                // enabled follows isPayable, so the method rows and the check field are locked for
                // a ticket that cannot be paid.
                PaymentMethodSection(
                    busy = busy,
                    enabled = ticket.isPayable(),
                    sign = sign,
                    paymentMethod = paymentMethod,
                    checkNumber = checkNumber,
                    tillState = tillState,
                    ticket = ticket,
                    paymentMethodSelected = paymentMethodSelected,
                    setCheckNumber = setCheckNumber,
                    payClicked = payClicked,
                )
            }
        }
        // Dismissing by tapping outside or by Cancel only hides the dialog; no payment is started.
        if (showOverdrawWarning) {
            AlertDialog(
                onDismissRequest = { showOverdrawWarning = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showOverdrawWarning = false
                            pay(null)
                        }
                    ) {
                        Text(stringResource(Res.string.pay_anyway))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showOverdrawWarning = false }) {
                        Text(stringResource(Res.string.cancel))
                    }
                },
                title = { Text(stringResource(Res.string.till_overdraw_title)) },
                text = { Text(stringResource(Res.string.till_overdraw_message)) },
            )
        }
        // The fourth argument binds the device and pays, the fifth pays with the chosen till
        // without binding, and the sixth leaves for till management. The ticket's current till id
        // is passed along with the options.
        if (showTillPicker) {
            TillPickerDialog(
                availableTills,
                ticket?.tillStationId,
                canManageTills,
                { selectTill(it, true) },
                { selectTill(it, false) },
                {
                    // The picker is cleared in the view model before navigating, so it does not
                    // reappear on return.
                    dismissTillPicker()
                    navigateToTillStations()
                },
                dismissTillPicker,
            )
        }
        // The switch is locked while busy or for a non-payable ticket, so the button's label and
        // the post-payment route keep using the last value.
        SignSettingSection(
            enabled = !busy && ticket.isPayable(),
            checked = sign,
            onCheckedChange = { sign = it }
        )
        FingerprintSection(fingerprint, saveFingerprint)
        // With a null ticket the enabled check compares null with true and yields false, so the
        // button stays disabled.
        if (usesLeadsOnline) {
            LeadsOnlineButton(
                leadsSubmitStatus,
                submitToLeadsOnline,
                !busy && ticket?.canSubmitToLeadsOnline() == true,
            )
        }
        // Only the front error is shown. Dismissing it removes it through the view model, and the
        // next queued message then appears in its place.
        errorMessages.firstOrNull()?.let { message ->
            ErrorDialog(message = message) { dismissError(message) }
        }
    }
}

@Composable
private fun ErrorDialog(message: ErrorMessage, onDismiss: () -> Unit) {
    // The text starts empty and fills in once resolve completes. Keying on the message
    // restarts resolution when a different error reaches the front.
    val messageText by produceState(initialValue = "", key1 = message) {
        value = message.resolve()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.ok))
            }
        },
        title = { Text(stringResource(Res.string.error)) },
        text = { Text(text = messageText) },
    )
}

/**
 * A negative total is shown as its absolute amount under a separate string, so the sign is carried
 * by the wording. For example, a total of -25 uses ticket_total_negative with 25 formatted in the
 * ticket's currency. With no ticket, the total is null and "--" is shown. The non-null assertion
 * is only reached when total is non-null, which requires a ticket.
 */
@Composable
private fun TicketTotal(ticket: Ticket?) {
    val total = ticket?.total()
    val negative = total?.isNegative() == true
    val resource = if (negative) {
        Res.string.ticket_total_negative
    } else {
        Res.string.ticket_total
    }

    Text(
        text = stringResource(
            resource,
            total?.let { amount -> (if (negative) -amount else amount).format(ticket!!.currency) } ?: "--"
        ),
        style = MaterialTheme.typography.headlineMedium
    )
}

/**
 * Each option row is selectable as a whole with the radio button role inside a selectableGroup, so
 * the radio buttons take no clicks of their own (onClick = null) and taps anywhere on the row
 * select the method.
 */
@Composable
private fun PaymentMethodSection(
    busy: Boolean,
    enabled: Boolean,
    sign: Boolean,
    paymentMethod: PaymentMethod,
    checkNumber: String,
    tillState: TillCashState?,
    ticket: Ticket?,
    paymentMethodSelected: (PaymentMethod) -> Unit,
    setCheckNumber: (String) -> Unit,
    payClicked: () -> Unit,
) {
    Text(stringResource(Res.string.payment_method))
    Column(Modifier.selectableGroup()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .selectable(
                    selected = paymentMethod == PaymentMethod.Cash,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = { paymentMethodSelected(PaymentMethod.Cash) }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = paymentMethod == PaymentMethod.Cash,
                onClick = null,
                enabled = enabled
            )
            Text(
                text = stringResource(Res.string.payment_method_cash),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(start = 16.dp)
            )
            // The till balance shows beside Cash only once the till state is known. The payment
            // amount is passed only while Cash is selected, so the colour warns about the balance
            // after this payment. The currency falls back to the account's when there is no
            // ticket.
            if (tillState != null) {
                Spacer(modifier = Modifier.width(16.dp))
                TillBalanceIndicator(
                    tillState = tillState,
                    paymentAmount = ticket?.total()?.takeIf { paymentMethod == PaymentMethod.Cash },
                    currency = ticket?.currency ?: LocalAccount.current.currency,
                )
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(
                    selected = paymentMethod == PaymentMethod.Check,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = { paymentMethodSelected(PaymentMethod.Check) }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = paymentMethod == PaymentMethod.Check,
                onClick = null,
                enabled = enabled
            )
            Text(
                text = stringResource(Res.string.payment_method_check),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(start = 16.dp)
            )
            // Typing a check number also selects Check, so a number is never entered while Cash
            // stays selected.
            OutlinedTextField(
                value = checkNumber,
                onValueChange = {
                    setCheckNumber(it)
                    paymentMethodSelected(PaymentMethod.Check)
                },
                modifier = Modifier.padding(start = 16.dp),
                enabled = enabled,
                label = { Text(stringResource(Res.string.check_number)) },
            )
        }
    }
    // A missing ticket counts as not a sale and gets the plain labels.
    val isSale = ticket?.isSale() ?: false
    // The button is disabled only while busy. For a non-payable ticket it stays clickable with the
    // inactive label, and payClicked then moves on without paying.
    Button(
        onClick = payClicked,
        enabled = !busy
    ) {
        // The label covers four cases: inactive with or without signing, then active with or
        // without signing, where the active labels also split into sale and non-sale wording.
        if (!enabled) {
            if (sign) {
                Text(stringResource(Res.string.payment_button_inactive_sign))
            } else {
                Text(stringResource(Res.string.payment_button_inactive))
            }
        } else if (sign) {
            Text(stringResource(if (isSale) Res.string.payment_button_sale_sign else Res.string.payment_button_sign))
        } else {
            Text(stringResource(if (isSale) Res.string.payment_button_sale else Res.string.payment_button))
        }
    }
}

/**
 * The text always shows the current expected balance; only the colour reflects the balance after
 * the payment. For example, with a balance of 100 and a threshold of 30, a payment of 80 leaves 20
 * and gives the warning colour, while a payment of 120 leaves -20 and gives the error colour. A
 * threshold of zero or less turns the warning colour off, leaving only the error colour for
 * negative results.
 */
@Composable
private fun TillBalanceIndicator(
    tillState: TillCashState,
    paymentAmount: Money?,
    currency: Currency
) {
    val balanceAfter = if (paymentAmount != null) {
        tillState.expectedBalance - paymentAmount
    } else {
        tillState.expectedBalance
    }
    val color = when {
        balanceAfter < Money.ZERO -> MaterialTheme.colorScheme.error
        tillState.lowBalanceThreshold > Money.ZERO && balanceAfter <= tillState.lowBalanceThreshold ->
            MaterialTheme.statusPalette.warning
        else -> Color.Unspecified
    }
    Text(
        text = stringResource(Res.string.till_balance, tillState.expectedBalance.format(currency)),
        color = color,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A switch with its label in one row. The caller decides whether it is enabled and owns the
 * checked state through onCheckedChange.
 */
@Composable
private fun SignSettingSection(enabled: Boolean, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )
        Spacer(Modifier.width(16.dp))
        Text(stringResource(Res.string.sign_ticket))
    }
}
