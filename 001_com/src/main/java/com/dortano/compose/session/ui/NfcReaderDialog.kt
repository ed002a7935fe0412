/*
 * Shows a dialog that lists NFC readers from the store's factors flow and lets the user pick one,
 * marking as selected the reader whose id equals the store's status value. Both flows are
 * collected as Compose state, so any new emission redraws the list, the warning and the Refresh
 * button. Picking a row calls submitCode with that reader's id, and Refresh calls refresh; each
 * runs in a coroutine tied to the dialog. Neither result is read here, so the screen only changes
 * through the two flows.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dortano.compose.session.Factor
import com.dortano.compose.session.NfcReaderStatus
import com.dortano.compose.session.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NfcReaderDialog(selector: SessionStore, onDismiss: () -> Unit) {
    // Coroutines launched from this scope are cancelled when the dialog leaves composition, so a
    // pending selection or refresh stops if the dialog closes.
    val scope = rememberCoroutineScope()
    val state = selector.factors.collectAsState()
    // Holds the selected reader's id, or null. It is only ever compared with reader ids.
    val state2 = selector.status.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = { Text("NFC reader") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Choose which reader this device should use.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Warn when the currently selected reader has stopped responding
                val selectedReader = state.value.firstOrNull { it.id == state2.value }
                // If the status is null or matches no listed id, selectedReader is null and the
                // warning is skipped.
                if (selectedReader?.status == NfcReaderStatus.Unavailable) {
                    Text(
                        text = "\"${state2.value}\" isn't responding. Turn the reader off and back on \u2014 after a restart it can stay paired to this tablet and go silent until it's power-cycled.",
                        modifier = Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // With an empty list the warning above cannot appear either, because firstOrNull
                // on an empty list returns null.
                if (state.value.isEmpty()) {
                    Text(
                        text = "Searching for readers…",
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    // Rows keep the flow's order, and every row whose id equals the status value
                    // is drawn as selected, so duplicate ids would all show selected.
                    for (reader in state.value) {
                        ReaderRow(
                            info = reader,
                            isSelected = reader.id == state2.value,
                            onSelect = { selectReader(scope, selector, reader) }
                        )
                    }
                }
                // Refresh is offered only while some id is selected; with a null status the dialog
                // can only wait for readers to appear.
                if (state2.value != null) {
                    TextButton(onClick = { restartScan(scope, selector) }) {
                        Text("Refresh")
                    }
                }
            }
        }
    )
}

@Composable
private fun ReaderRow(info: Factor, isSelected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = isSelected, onClick = onSelect)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The radio button and the row share one onSelect, so tapping either one gives the same
        // submitCode call.
        RadioButton(selected = isSelected, onClick = onSelect)
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(text = info.id, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = statusLabel(info.status),
                color = statusColor(info.status),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun statusLabel(status: NfcReaderStatus): String {
    // This when has no else branch, so it compiles only while these three cases cover every
    // status; statusColor relies on the same rule.
    return when (status) {
        NfcReaderStatus.Connected -> "Connected"
        NfcReaderStatus.Available -> "Available"
        NfcReaderStatus.Unavailable -> "Unavailable — power-cycle the reader, or it's in use elsewhere"
    }
}

@Composable
private fun statusColor(status: NfcReaderStatus): Color {
    return when (status) {
        // The colours match statusLabel case by case: Unavailable uses the error colour, just like
        // the warning text above.
        NfcReaderStatus.Connected -> MaterialTheme.colorScheme.primary
        NfcReaderStatus.Available -> MaterialTheme.colorScheme.onSurfaceVariant
        NfcReaderStatus.Unavailable -> MaterialTheme.colorScheme.error
    }
}

private fun selectReader(scope: CoroutineScope, store: SessionStore, reader: Factor) {
    // Each tap launches a separate coroutine, so quick repeated taps can run several submitCode
    // calls at the same time.
    scope.launch {
        store.submitCode(reader.id)
    }
}

private fun restartScan(scope: CoroutineScope, store: SessionStore) {
    // The dialog shows no sign that a refresh is running; only changes in the flows show up.
    scope.launch {
        store.refresh()
    }
}
