package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.DropdownField
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.session.DeviceMode
import com.dortano.compose.session.LocalAccountSession
import com.dortano.compose.session.LocalAccountSettings
import com.dortano.compose.session.NfcReaderStatus
import com.dortano.compose.theme.screenPadding
import kotlinx.coroutines.launch

private val pinLengthOptions = listOf(4, 6)
/**
 * Null stands for no idle timeout; the rest are minutes.
 */
private val idleTimeoutOptions: List<Int?> = listOf(null, 1, 2, 3, 5, 10, 15, 30)

/**
 * Singular wording only for exactly one minute.
 */
private fun formatIdleTimeout(minutes: Int?): String = when (minutes) {
    null -> "Never"
    1 -> "1 minute"
    else -> "$minutes minutes"
}

/**
 * Configures the device's mode (single- vs multi-user) and, in multi-user mode, the PIN length,
 * the idle timeout and the NFC reader.
 *
 * A mode switch may be refused by the view model, in which case its message is shown.
 * Changing the PIN length asks for confirmation first.
 */
@Composable
fun DeviceSettingsScreen(
    viewModel: DeviceSessionViewModel,
    navigateBack: () -> Unit,
) {
    val controller = LocalAccountSettings.current
    val scope = rememberCoroutineScope()

    // Until the first emission the mode is null, so no segment is selected, both multi-user
    // sections stay hidden, and tapping either mode counts as a switch.
    val deviceMode by viewModel.deviceMode.collectAsState(initial = null)
    // Shows 4 digits until the first value arrives.
    val pinLength by viewModel.pendingCount.collectAsState(initial = 4)
    // A null value means no timeout and is shown as "Never".
    val idleTimeout by viewModel.userCount.collectAsState(initial = null)
    val store = viewModel.settings
    val session = LocalAccountSession.current

    var errorMessage by remember { mutableStateOf<String?>(null) }
    var pendingPinLength by remember { mutableStateOf<Int?>(null) }
    var showReaderDialog by remember { mutableStateOf(false) }
    ScreenScaffold(title = "Device Settings", navigateBack = navigateBack) {
        SpacedColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            contentPadding = PaddingValues(screenPadding()),
        ) {
            errorMessage?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            SectionLabel("Device mode")
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                DeviceMode.entries.forEachIndexed { index, mode ->
                    SegmentedButton(
                        shape = SegmentedButtonDefaults.itemShape(index, DeviceMode.entries.size),
                        selected = deviceMode == mode,
                        onClick = {
                            if (deviceMode != mode) {
                                // Clears the message from an earlier refusal before checking
                                // again.
                                errorMessage = null
                                // A non-null result explains why the switch is not allowed
                                val blocked = viewModel.checkModeSwitch(mode)
                                if (blocked != null) errorMessage = blocked
                                else {
                                    // The current session is forgotten before the mode changes;
                                    // with no session this step is skipped.
                                    session?.forgetSession()
                                    viewModel.switchDeviceMode(mode)
                                }
                            }
                        },
                    ) {
                        Text(
                            when (mode) {
                                DeviceMode.SINGLE_USER -> "Single user"
                                DeviceMode.MULTI_USER -> "Multiple employees"
                            }
                        )
                    }
                }
            }

            // Without a settings controller the PIN length and idle timeout controls are hidden.
            if (deviceMode == DeviceMode.MULTI_USER && controller != null) {
                SectionLabel("PIN length")
                DropdownField(
                    options = pinLengthOptions,
                    label = "PIN length",
                    selected = pinLength,
                    onSelected = {
                        errorMessage = null
                        if (it != pinLength) {
                            // The new length is not applied here; it is held until the dialog
                            // below is confirmed. Picking the current length does nothing.
                            pendingPinLength = it
                        }
                    },
                    itemLabel = { "$it digits" },
                )

                SectionLabel("Idle timeout")
                DropdownField(
                    options = idleTimeoutOptions,
                    label = "Idle timeout",
                    selected = idleTimeout,
                    onSelected = { viewModel.updatePendingCount(it) },
                    itemLabel = { formatIdleTimeout(it) },
                )
            }
            if (deviceMode == DeviceMode.MULTI_USER && store.isAuthenticated()) {
                val selectedId by store.status.collectAsState()
                val factors by store.factors.collectAsState()
                // Ready only when a factor with the selected id is connected; with no selection
                // nothing can match.
                val readerReady = factors.any {
                    it.id == selectedId && it.status == NfcReaderStatus.Connected
                }

                SectionLabel("NFC reader")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An id with no connected factor is still named, but marked unavailable and
                    // shown in the error color.
                    val readerLabel = when {
                        selectedId == null -> "No reader selected"
                        readerReady -> "$selectedId — connected"
                        else -> "$selectedId — unavailable"
                    }
                    Text(
                        text = readerLabel,
                        color = if (selectedId == null || readerReady) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = { showReaderDialog = true }) {
                        Text(if (selectedId == null) "Select" else "Change")
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
    // A local copy lets the null check smart-cast and fixes the length the confirm action
    // captures.
    val length = pendingPinLength
    // The dialog needs the controller to count users, so it is not shown without one.
    if (length != null && controller != null) {
        // The counts are computed once per pending length, not on every recomposition.
        val (pinOnly, cardHolders) = remember(length) { controller.countUsersByCredential() }

        // Confirming clears the pending length first, so the dialog closes at once while the
        // change runs in the screen's coroutine scope.
        AlertDialog(
            onDismissRequest = { pendingPinLength = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingPinLength = null
                        scope.launch { controller.onPinLengthChanged(length) }
                    },
                ) {
                    Text("Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingPinLength = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Change PIN length to $length digits?") },
            text = {
                Text("$pinOnly PIN-only user(s) will be removed. $cardHolders card user(s) will need to set a new PIN.")
            },
        )
    }
    // The dialog closes itself through the callback.
    if (showReaderDialog) {
        NfcReaderDialog(store) { showReaderDialog = false }
    }
}

@Composable
private fun SectionLabel(label: String) {
    Text(text = label, style = MaterialTheme.typography.titleMedium)
}
