/*
 * Shows the device's till station and, while a session is open, its float, opening time and
 * balance, with buttons that each open one dialog. The open dialog is held in one saveable enum,
 * so at most one shows at a time. Each dialog's confirm calls the matching view model action and
 * then clears the enum; dismissing only clears it. Errors from the view model's flow are collected
 * in an effect and shown as snackbars through ErrorMessageHandler. Below the controls, a lazy list
 * shows the session's movements, keyed by entry id.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.EmptyState
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cash_drawer
import com.dortano.compose.generated.resources.cash_movement_banked
import com.dortano.compose.generated.resources.cash_movement_no_till
import com.dortano.compose.generated.resources.cash_movement_payout
import com.dortano.compose.generated.resources.close_session
import com.dortano.compose.generated.resources.open_session
import com.dortano.compose.generated.resources.reconcileAction
import com.dortano.compose.generated.resources.till_overdraw_message
import com.dortano.compose.util.LocalAccount
import com.dortano.core.common.util.DateFormatter.format as formatDateTime
import com.dortano.core.common.value.MoneyFormatter.format as formatMoney
import com.dortano.core.model.till.TillEntry
import com.dortano.core.model.till.TillMovementType
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Which of the cash drawer's dialogs is open. */
private enum class CashDrawerDialog { OPEN, CLOSE, RECONCILE, PAYOUT, BANK_LOAD }

/**
 * The device's till: opens a session with a counted float, records payouts and bank loads while
 * it is open, and closes or reconciles it with a counted drawer.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CashDrawerScreen(
    viewModel: CashDrawerViewModel2,
    navigateToSessions: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val currency = LocalAccount.current.currency
    val snackbarHostState = remember { SnackbarHostState() }
    // rememberSaveable keeps the open dialog across recreation where state is saved; null means no
    // dialog is open.
    var dialog by rememberSaveable { mutableStateOf<CashDrawerDialog?>(null) }

    // Both messages are resolved here because stringResource is composable and cannot be called
    // inside the effect below. The effect keeps the texts it saw when it started.
    val genericMessage = stringResource(Res.string.till_overdraw_message)
    val fallbackMessage = stringResource(Res.string.cash_movement_no_till)
    // Keyed on the view model, so one collector runs for as long as this screen shows that view
    // model. Each snackbar is launched in its own coroutine: showSnackbar suspends until the
    // snackbar goes away, and without this the collector would wait on it.
    LaunchedEffect(viewModel) {
        val handler = ErrorMessageHandler({ launch { snackbarHostState.showSnackbar(it) } }, genericMessage, fallbackMessage)
        viewModel.errors.collect { handler.handleResult(it) }
    }

    ScreenScaffold(
        title = stringResource(Res.string.cash_drawer),
        snackbarHostState = snackbarHostState,
        actions = { TextButton(onClick = navigateToSessions, content = CashDrawerScreenLambdas.viewPastSessionsText) },
    ) {
        // Nothing can be done until the device's till station has loaded.
        if (state.station == null) {
            // Returning from the content lambda skips the buttons and the movement list until the
            // station is known.
            EmptyState()
            return@ScreenScaffold
        }
        // Copied to a local so the null checks below smart-cast it.
        val session = state.session
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no open session, only the open button is shown. Payout, bank load, reconcile
            // and close all need a session.
            if (session == null) {
                Button(onClick = { dialog = CashDrawerDialog.OPEN }) { Text(stringResource(Res.string.open_session)) }
            } else {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        // Each row pairs a label from CashDrawerScreenLambdas with a value
                        // formatted in the account's currency. The third row shows the state's
                        // running balance, not the opening float.
                        Row { CashDrawerScreenLambdas.amountText(this); Text(": " + formatMoney(session.openingFloat, currency)) }
                        Row { CashDrawerScreenLambdas.dateText(this); Text(": " + formatDateTime(session.openedAt)) }
                        Row { CashDrawerScreenLambdas.totalText(this); Text(": " + formatMoney(state.balance, currency)) }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { dialog = CashDrawerDialog.PAYOUT }) {
                        Text(stringResource(Res.string.cash_movement_payout))
                    }
                    OutlinedButton(onClick = { dialog = CashDrawerDialog.BANK_LOAD }) {
                        Text(stringResource(Res.string.cash_movement_banked))
                    }
                    OutlinedButton(onClick = { dialog = CashDrawerDialog.RECONCILE }) {
                        Text(stringResource(Res.string.reconcileAction))
                    }
                    Button(onClick = { dialog = CashDrawerDialog.CLOSE }) { Text(stringResource(Res.string.close_session)) }
                }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Keyed by the entry id as text, so rows keep their identity when entries are added.
            // Two entries with the same id would make LazyColumn throw.
            items(items = state.movements, key = { it.id.toString() }) { MovementRow(it) }
        }
    }

    // Dismissing clears the dialog without any call to the view model.
    val dismiss = { dialog = null }
    when (dialog) {
        // The dialog closes right after the call returns, without waiting for any outcome.
        // Failures reach the user only through the errors flow collected above.
        CashDrawerDialog.OPEN -> OpenSessionDialog(currency, dismiss) {
            viewModel.openSession(it)
            dialog = null
        }
        // Close and reconcile get the current balance along with the counted drawer and the note.
        CashDrawerDialog.CLOSE -> CloseSessionDialog(state.balance, currency, dismiss) { counts, note ->
            viewModel.closeDrawer(counts, note)
            dialog = null
        }
        // Reconcile also gets the session, which is passed on as it stands, including null.
        CashDrawerDialog.RECONCILE -> ReconcileAndReopenDialog(state.balance, currency, state.session, dismiss) { counts, note ->
            viewModel.reconcileDrawer(counts, note)
            dialog = null
        }
        CashDrawerDialog.PAYOUT, CashDrawerDialog.BANK_LOAD -> {
            // Payout and bank load share one dialog. The type chosen here is used both for the
            // dialog and for the recorded movement, and the amount is sent as cents.
            val type = if (dialog == CashDrawerDialog.PAYOUT) TillMovementType.PAYOUT else TillMovementType.BANK_LOAD
            MovementDialog(type, currency, dismiss) { amount, note ->
                viewModel.recordMovement(type, amount.cents, note = note)
                dialog = null
            }
        }
        null -> Unit
    }
}

/**
 * A single movement row: its title comes from the movement type, its note shows underneath only
 * when present, and the amount and time sit on the right.
 */
@Composable
private fun MovementRow(entry: TillEntry) {
    val currency = LocalAccount.current.currency
    ListItem(
        headlineContent = {
            Text(
                when (entry.type) {
                    // The when has no else branch, so a new movement type must get a title here
                    // before this compiles.
                    TillMovementType.PAYOUT -> stringResource(Res.string.cash_movement_payout)
                    TillMovementType.BANK_LOAD -> stringResource(Res.string.cash_movement_banked)
                }
            )
        },
        supportingContent = entry.note?.let { { Text(it, style = MaterialTheme.typography.bodySmall) } },
        trailingContent = {
            Column(horizontalAlignment = Alignment.End) {
                Text(formatMoney(entry.amount, currency))
                Text(formatDateTime(entry.createdAt), style = MaterialTheme.typography.labelSmall)
            }
        },
    )
}
