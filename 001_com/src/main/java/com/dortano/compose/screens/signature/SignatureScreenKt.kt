/*
 * Collects a signature for a ticket and then moves on to a cashier receipt step or a return step.
 * SignOrReturnScreen reads SignatureViewModel's UI state and shows SignatureScreen until a
 * signature image has been saved as a JPEG and its path passed to the view model. It then picks
 * the next screen from cashierFlow. TicketSignatureContent drives an on-screen pad and an external
 * tablet through one SignaturePadState: tablet callbacks clear the pad, feed it gestures or accept
 * it, and a banner offers reconnects. Accepting renders the pad to a bitmap and passes it back up
 * the chain.
 */
package com.dortano.compose.screens.signature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import co.touchlab.kermit.Logger
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.TicketItemList
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.accept
import com.dortano.compose.generated.resources.reconnect
import com.dortano.compose.generated.resources.signature_title
import com.dortano.compose.generated.resources.tablet_not_connected
import com.dortano.compose.util.LocalAccount
import com.dortano.compose.util.TabletConnection
import com.dortano.compose.util.TabletInput
import com.dortano.compose.util.LocalWindowInfo
import com.dortano.compose.util.createBitmap
import com.dortano.compose.util.saveJpeg
import com.dortano.compose.util.rememberTabletState
import com.dortano.compose.util.rememberRandomImagePath
import com.dortano.core.model.Account
import com.dortano.core.model.Ticket
import com.seanproctor.signaturepad.SignaturePad
import com.seanproctor.signaturepad.SignaturePadState
import com.seanproctor.signaturepad.rememberSignaturePadState
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Duration.Companion.seconds

@Composable
fun SignOrReturnScreen(viewModel: SignatureViewModel, skipSignature: Boolean=false, onDone: () -> Unit, navigateBack: () -> Unit) {
    val account: Account = LocalAccount.current
    val coroutineScope = rememberCoroutineScope()
    // The path is remembered, so every accept in this composition writes to the same file.
    val path: Path = rememberRandomImagePath()
    val signatureViewState: State<SignatureUiState> = viewModel.uiState.collectAsState()
    // The flag starts from skipSignature, so true skips the pad entirely. Because remember has no
    // key, later changes to skipSignature are ignored.
    var signed: Boolean by remember { mutableStateOf(skipSignature) }
    if (!signed) {
        SignatureScreen(
            ticket = signatureViewState.value.ticket,
            signatureMessage = account.signatureMessage,
            tabletModel = signatureViewState.value.tabletModel,
            signedTicket = { image: ImageBitmap ->
                Logger.d("Signed set to true")
                coroutineScope.launch {
                    // The flag is set only after the file is written and its path is stored, so a
                    // failed save leaves the pad on screen for another try.
                    try {
                        saveJpeg(image, path)
                        viewModel.setSignaturePath(path)
                        signed = true
                    } catch (e: Exception) {
                        // A cancellation caught by the Exception handler is rethrown here instead
                        // of being logged as a write error.
                        coroutineContext.ensureActive()
                        Logger.e(e) { "Error writing signature to file" }
                    }
                }
            },
            busy = signatureViewState.value.busy,
            navigateBack = navigateBack
        )
    }
    else {
        // While cashierFlow is null, nothing is shown below the signature step.
        when (signatureViewState.value.cashierFlow) {
            true -> {
                // The second argument is true while the view model is busy or already finished.
                // The two callbacks differ only in the flag passed to submitSignature.
                CashierReceiptScreen(
                    signatureViewState.value.ticket,
                    signatureViewState.value.busy || signatureViewState.value.finished,
                    { viewModel.submitSignature(true) },
                    { viewModel.submitSignature(false) }
                )
            }
            false -> {
                // The three actions here call separate view model methods. Only markSignatureDone
                // is bound to onDone.
                ReturnScreen(
                    ticket = signatureViewState.value.ticket,
                    openDrawer = { viewModel.openDrawer() },
                    printTicket = { viewModel.confirmSignature() },
                    onDone = {
                        viewModel.markSignatureDone()
                    }
                )
            }
            null -> {

            }
        }

    }
    // Keyed on finished, so this re-runs only when the flag changes. onDone fires each time it
    // turns true.
    LaunchedEffect(signatureViewState.value.finished) {
        // The current value is checked again, so a change back to false does not call onDone.
        if (signatureViewState.value.finished) {
            onDone()
        }
    }


}

@Composable
fun SignatureScreen(ticket: Ticket?, signatureMessage: String?, tabletModel: String?, signedTicket: (ImageBitmap)-> Unit, busy: Boolean, navigateBack: () -> Unit) {
    ScreenScaffold(
        title = stringResource(Res.string.signature_title),
        navigateBack = navigateBack.takeIf { !busy },
        ) {
        TicketSignatureContent(ticket = ticket, signatureMessage = signatureMessage, tabletModel = tabletModel, signedTicket = signedTicket)
    }
}
@Composable
fun TicketSignatureContent(ticket: Ticket?, signatureMessage: String?, tabletModel: String?, signedTicket: (ImageBitmap) -> Unit) {
    val signaturePadState: SignaturePadState = rememberSignaturePadState()
    val tabletState: TabletInput = rememberTabletState(tabletModel, signatureMessage)
    val windowInfo = LocalWindowInfo.current
    val ratio = tabletState.aspectRatioFlow.collectAsState()

    // Renders the pad onto a white bitmap and hands it on.
    fun onAccepted() {
        // The width is fixed at 720 and the height follows the tablet's aspect ratio. For example,
        // a ratio of 2.0 gives a 720 by 360 bitmap.
        val bg = createBitmap(720, (720 / ratio.value).toInt(), Color.White)
        signaturePadState.drawOnBitmap(bg,
            Color.Black,
            2.0f)
        signedTicket(bg)
    }

    // The five callbacks, in order, are: clear the pad, accept it, start a gesture, move a
    // gesture, and a no-op. Keying on tabletState registers them again for a new tablet state, and
    // reset runs on the old one when the state changes or leaves composition.
    DisposableEffect(tabletState) {
        tabletState.setCallbacks(
            { signaturePadState.clear() },
            ::onAccepted,
            signaturePadState::gestureStarted,
            signaturePadState::gestureMoved,
            {}
        )
        onDispose {
            tabletState.reset()
        }
    }
    val tabletConnection: State<TabletConnection> = tabletState.connectionFlow.collectAsState()
    // Each reconnect press increments this counter. That re-keys the effect below, which cancels
    // any pending awaitReady and starts a new one.
    var attemptCount by remember(tabletState) { mutableIntStateOf(0) }
    LaunchedEffect(tabletState, attemptCount) {
        Logger.d("Connecting to tablet")
        tabletState.awaitReady()
    }
    // Becomes true once the tablet has been connecting for more than three seconds.
    var delayElapsed by remember(tabletState) { mutableStateOf(false) }
    // A change in connection state cancels a pending delay. So the flag becomes true only if
    // Connecting lasts a full three seconds without changing.
    LaunchedEffect(tabletConnection.value) {
        delayElapsed = false
        if (tabletConnection.value == TabletConnection.Connecting) {
            delay(3.seconds)
            delayElapsed = true
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // Only wide but short windows (width at least 1200, height under 900) place the list and
        // the pad side by side. All other windows stack them, with the pad at the bottom.
        if (!windowInfo.windowSizeClass.isHeightAtLeastBreakpoint(900)
            && windowInfo.windowSizeClass.isWidthAtLeastBreakpoint(1200)) {
            Row(modifier=Modifier.weight(1f)) {
                TicketItemList(ticket, null, Modifier.weight(1f))
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    TicketSignature(
                        signatureMessage = signatureMessage,
                        signaturePadState = signaturePadState,
                        tabletState = tabletState,
                        modifier = Modifier.align(Alignment.Center).aspectRatio(ratio.value)
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
            }
        }
        else {
            TicketItemList(ticket, null, Modifier.fillMaxWidth().weight(1f))
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                TicketSignature(
                    signatureMessage = signatureMessage,
                    signaturePadState = signaturePadState,
                    tabletState = tabletState,
                    modifier = Modifier.align(Alignment.BottomCenter).aspectRatio(ratio.value).padding(8.dp)
                )
            }
        }
        // After the first manual retry, the banner shows as soon as Connecting begins, without the
        // three-second wait. Its button stays disabled until the state is NotConnected again.
        if (tabletConnection.value == TabletConnection.NotConnected
            || (tabletConnection.value == TabletConnection.Connecting && (attemptCount > 0 || delayElapsed))) {
            TabletNotConnected(
                reconnect = {
                    attemptCount++
                },
                enabled = tabletConnection.value == TabletConnection.NotConnected,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
            )
        }
        // Both this button and the tablet's accept callback go through onAccepted. The button is
        // enabled only once a signature has been started on the pad.
        Button(
            onClick = ::onAccepted,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            enabled = signaturePadState.signatureStarted.value
        ) {
            Text(stringResource(Res.string.accept))
        }
    }
}
@Composable
private fun TabletNotConnected(reconnect: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier=modifier) {
        Text(stringResource(Res.string.tablet_not_connected), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, modifier=Modifier.weight(1F))
        TextButton(onClick = reconnect, enabled = enabled) {
            Text(stringResource(Res.string.reconnect))
        }
    }

}
@Composable
fun TicketSignature(signatureMessage: String?, signaturePadState: SignaturePadState, tabletState: TabletInput?, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        BoxWithConstraints {
            // The footer below the signature line takes at least a fifth of the card's maximum
            // height. For example, a 300 dp card gives a footer of at least 60 dp.
            val height = maxHeight * 0.2f
            SignaturePad(
                signaturePadState,
                MaterialTheme.colorScheme.onSurface,
                3.dp,
                Modifier.onSizeChanged { size -> tabletState?.setBounds(size.width, size.height) }
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .fillMaxSize()
            )
            // The column is drawn over the bottom of the pad, so the divider and message sit on
            // the signing area itself.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(min=height),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // If no message is set, only the divider is shown.
                signatureMessage?.let {
                    Text(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        text = signatureMessage,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                }
            }

        }
    }
}
