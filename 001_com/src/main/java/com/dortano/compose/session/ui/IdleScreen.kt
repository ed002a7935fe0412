/*
 * Shows a locked screen where the user can start a session by tapping a card or typing a PIN on a
 * keypad. A bottom bar holds account actions and, once authenticated, the state of the NFC reader.
 * Digits build up in a remembered pin string. When it reaches pinLength, isSubmitting is set,
 * unlockWithPin is called and a spinner replaces the input. A PinError event from the view model
 * shows a snackbar, then clears the PIN and the submitting flag. The reader list and selected
 * reader id are read as state from flows on nfcReaderSelector, and tapping the badge opens
 * NfcReaderDialog.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.tapCard
import com.dortano.compose.session.Factor
import com.dortano.compose.session.NfcReaderStatus
import com.dortano.compose.session.SessionStore
import com.dortano.compose.session.SessionViewModel
import com.dortano.compose.theme.AppSpacing
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Idle locked screen — taps a card and/or enters a PIN to start a session.
 */
@Composable
fun IdleScreen(
    sessionViewModel: SessionViewModel,
    pinLength: Int,
    nfcReaderSelector: SessionStore,
    onSignInOrAddUser: () -> Unit,
    onForgotPin: () -> Unit,
    onRegisterCard: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The Scaffold and the event collector below share this host, so errors from the view model
    // appear in this screen's snackbar.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // These remembered values live only while IdleScreen stays in composition. Plain remember does
    // not keep them across configuration changes.
    val pin = remember { mutableStateOf("") }
    // Both input lambdas check this flag, and it swaps the content for a spinner. In this
    // function, only the PinError handler sets it back to false.
    val isSubmitting = remember { mutableStateOf(false) }
    val showPrompt = remember { mutableStateOf(false) }

    // The status value is compared with Factor.id below, so it holds a reader id, or null when no
    // reader is selected.
    val readers by nfcReaderSelector.factors.collectAsState()
    val selectedLabel by nfcReaderSelector.status.collectAsState()

    // Keyed on sessionViewModel, so collection restarts if a different view model is passed in.
    // collectLatest cancels the handling of an earlier event when a new one arrives.
    LaunchedEffect(sessionViewModel) {
        sessionViewModel.events.collectLatest { event ->
            when (event) {
                is SessionEvent.PinError -> {
                    // showSnackbar suspends until the message is dismissed or times out. The PIN
                    // and spinner are reset only after that, so the spinner stays up while the
                    // error shows.
                    snackbarHostState.showSnackbar(event.message)
                    pin.value = ""
                    isSubmitting.value = false
                }
            }
        }
    }

    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                androidx.compose.foundation.layout.FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
                ) {
                    TextButton(onClick = onForgotPin) { Text("Forgot PIN?") }
                    // Shown when the user is not authenticated, or when at least one listed reader
                    // is Connected. An authenticated user with no connected reader does not see
                    // this action.
                    if (!nfcReaderSelector.isAuthenticated  || readers.any { it.status == NfcReaderStatus.Connected }) TextButton(onClick = onRegisterCard) { Text("Add a card") }
                    TextButton(onClick = onSignInOrAddUser) { Text("Sign in or add user") }
                }
                // The reader badge and Reconnect control appear only for authenticated users.
                if (nfcReaderSelector.isAuthenticated) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ReaderBadge(
                            readers = readers,
                            selectedReader = selectedLabel,
                            onClick = { showPrompt.value = true }
                        )
                        // Reconnect is shown only with a selected reader, and enabled only while
                        // that reader is not listed as Connected.
                        if (selectedLabel != null)
                            // refresh runs in the composition's coroutine scope, so it is
                            // cancelled if the screen leaves composition.
                            TextButton(
                                enabled = readers.none { it.id == selectedLabel  && it.status == NfcReaderStatus.Connected },
                                onClick = { scope.launch { nfcReaderSelector.refresh() } }
                            ) { Text("Reconnect") }
                    }
                }
            }
        }) { innerPadding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Below 600dp the tap prompt and keypad stack in a column. At 600dp or wider they sit
            // side by side, sharing the row equally.
            val compact = maxWidth < 600.dp
            // With pinLength 4 and pin "123", tapping '4' gives "1234". The length now equals 4,
            // so isSubmitting becomes true and unlockWithPin("1234") runs once. Later taps are
            // ignored until PinError resets the state. If pinLength is 0 or less, no digit is ever
            // added.
            val onDigit: (Char) -> Unit = { d ->
                if (!isSubmitting.value && pin.value.length < pinLength) {
                    pin.value = pin.value + d
                    if (pin.value.length == pinLength) {
                        isSubmitting.value = true
                        sessionViewModel.unlockWithPin(pin.value)
                    }
                }
            }
            // Does nothing on an empty PIN or during a submit, so a PIN in flight cannot be
            // changed.
            val onBackspace: () -> Unit = {
                if (!isSubmitting.value && pin.value.isNotEmpty()) {
                    pin.value = pin.value.dropLast(1)
                }
            }
            // While submitting, both sections are removed, so the keypad cannot be reached until
            // the flag clears.
            if (isSubmitting.value) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (compact) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    TapCardSection(compact = true)
                    PinSection(
                        pin = pin.value,
                        pinLength = pinLength,
                        onDigit = onDigit,
                        onBackspace = onBackspace,
                        modifier = Modifier.widthIn(max = 360.dp)
                    )
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = AppSpacing.verticalPadding),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TapCardSection(compact = false, modifier = Modifier.weight(1f))
                    PinSection(
                        pin = pin.value,
                        pinLength = pinLength,
                        onDigit = onDigit,
                        onBackspace = onBackspace,
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(max = 360.dp)
                    )
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold and opens from the badge's click. Its onDismiss
    // clears the flag so it can open again later.
    if (showPrompt.value) {
        NfcReaderDialog(
            selector = nfcReaderSelector,
            onDismiss = { showPrompt.value = false }
        )
    }
}

@Composable
private fun ReaderBadge(
    readers: List<Factor>,
    selectedReader: String?,
    onClick: () -> Unit
) {
    // Three cases. If no reader is selected, the badge uses the error colour. If the selected id
    // matches a Connected reader, it shows that id in the primary colour. If the selected reader
    // is missing from the list or not connected, it shows a help prompt in the error colour.
    val (label, color) = when {
        selectedReader == null -> "No reader selected" to androidx.compose.material3.MaterialTheme.colorScheme.error
        readers.any { it.id == selectedReader && it.status == NfcReaderStatus.Connected } ->
            "Reader: $selectedReader" to androidx.compose.material3.MaterialTheme.colorScheme.primary

        else -> "Reader unavailable — tap for help" to androidx.compose.material3.MaterialTheme.colorScheme.error
    }
    TextButton(onClick = onClick) {
        Text(text = label, color = color)
    }
}

@Composable
private fun TapCardSection(compact: Boolean, modifier: Modifier = Modifier) {
    // The compact layout uses the smaller icon and drops the explanatory second line to save
    // vertical space.
    val iconSize = if (compact) 72.dp else 120.dp
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconComponent(
            Res.drawable.tapCard,
            contentDescription = null,
            modifier = Modifier
                .width(iconSize)
                .height(iconSize),
            tint = androidx.compose.material3.MaterialTheme.colorScheme.primary
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
        Text(
            text = "Tap your card",
            style = androidx.compose.material3.MaterialTheme.typography.headlineSmall
        )
        if (!compact) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            Text(
                text = "Hold your access card near the top of the device",
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun PinSection(
    pin: String,
    pinLength: Int,
    onDigit: (Char) -> Unit,
    onBackspace: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Enter PIN",
            style = androidx.compose.material3.MaterialTheme.typography.titleLarge
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
        // Only the PIN's length reaches the dots, so the typed digits are never drawn.
        PinDots(length = pinLength, filled = pin.length)
        androidx.compose.foundation.layout.Spacer(Modifier.height(24.dp))
        // The keypad gets IdleScreen's lambdas unchanged, so the length limit, submit trigger and
        // submitting guard apply to every key.
        PinPad(
            onDigit = onDigit,
            onBackspace = onBackspace,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
