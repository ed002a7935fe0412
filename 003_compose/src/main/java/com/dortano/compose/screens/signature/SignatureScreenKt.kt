package com.dortano.compose.screens.signature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowHeightSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.compose.LocalTheme
import com.dortano.compose.util.LocalAccount
import com.dortano.compose.components.ScreenContainer
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.TicketItemList
import com.dortano.compose.tablet.SignatureTablet
import com.dortano.compose.util.createBitmap
import com.dortano.compose.util.rememberRandomImagePath
import com.dortano.compose.tablet.rememberSignatureTablet
import com.dortano.compose.util.saveJpeg
import com.dortano.core.data.util.roundToInterval
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.signature_title
import com.dortano.core.model.Ticket
import com.dortano.core.model.totalAmount
import com.dortano.core.navigation.signature.SignatureComponent
import com.seanproctor.signaturepad.SignaturePad
import com.seanproctor.signaturepad.SignaturePadState
import com.seanproctor.signaturepad.rememberSignaturePadState
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Composable for the SignatureScreen.
 *
 * While the ticket is not signed, this shows the signature pad; the drawn signature is saved
 * to a file and the file path is handed to the [viewModel]. Otherwise it shows the
 * [ReturnScreen] with the ticket total rounded to the account's rounding interval.
 *
 * @param viewModel The [SignatureComponent] instance managing this screen's logic.
 * @param onAction Lambda to be invoked by the scaffold's action.
 * @param onReturn Lambda passed on to the [ReturnScreen].
 */
@Composable
fun SignatureScreen(
    viewModel: SignatureComponent,
    onAction: () -> Unit,
    onReturn: (BigDecimal) -> Unit
) {
    val state = viewModel.state.collectAsState().value
    val scope = rememberCoroutineScope()
    val path = rememberRandomImagePath()
    ScreenContainer {
        if (!state.isSigned) {
            SignatureScreen(
                ticket = state.ticket,
                title = state.title ?: "",
                onAction = onAction,
                onReturn = { bitmap ->
                    scope.launch {
                        // The file must be fully written before the path is handed on, and the
                        // launched coroutine runs these two calls in order. The same remembered
                        // path is reused for each save while this screen stays composed.
                        saveJpeg(bitmap, path)
                        viewModel.onSignatureSaved(path)
                    }
                }
            )
        } else {
            // A missing ticket gives a null total, so a null rounding reaches ReturnScreen instead
            // of a rounded value.
            val ticketTotal = viewModel.state.value
                .ticket?.totalAmount()
            ReturnScreen(
                rounding = ticketTotal?.let { roundToInterval(it, LocalAccount.current?.roundingInterval) },
                onReturn = onReturn
            )
        }
    }
}

/**
 * Scaffold for the Signature screen, handling overall layout.
 *
 * @param ticket The [Ticket] to be displayed.
 * @param title Text passed on to the signature tablet.
 * @param onAction Lambda to execute when the scaffold's action is clicked.
 * @param onReturn Lambda to execute when the signature has been drawn, receiving the signature bitmap.
 */
@Composable
fun SignatureScreen(
    ticket: Ticket?,
    title: String,
    onAction: () -> Unit,
    onReturn: (ImageBitmap) -> Unit
) {
    ScreenScaffold(title = stringResource(Res.string.signature_title),
        onAction = onAction, actionEnabled = true) {
        TicketSignatureContent(ticket, title, onReturn)
    }
}

/**
 * Content composable for the ticket signature portion of the screen.
 * This function sets up the layout for the ticket details and the signature drawing area.
 *
 * @param ticket The [Ticket] to display.
 * @param title Text passed on to the signature tablet.
 * @param onReturn A callback that is invoked when the signature is drawn, providing the signature bitmap.
 */
@Composable
fun TicketSignatureContent(
    ticket: Ticket?, title: String,
    onReturn: (ImageBitmap) -> Unit,
) {
    val account = LocalAccount.current
    val signatureState = rememberSignaturePadState()
    // With no account the tablet gets an empty message, while TicketSignature shows no message
    // line at all.
    val signatureMessage = account?.signatureMessage ?: ""
    val signatureLayout = rememberSignatureTablet(title, signatureMessage)
    val theme = LocalTheme.current
    val aspectRatio by signatureLayout.aspectRatio.collectAsState()
    // Forwards the signature tablet's events to the signature pad
    LaunchedEffect(Unit) {
        signatureLayout.collectEvents(
            { signatureState.clear() },
            {
                // Width is fixed at 720 and height follows the tablet's current aspect ratio, read
                // when the event fires. For example, a ratio of 3 gives 720 / 3 = 240, and a ratio
                // of 2.5 gives 288. toInt truncates any fraction.
                val height = (720f / aspectRatio).toInt()
                val bitmap = createSignatureBitmap(720, height, Color.White)
                signatureState.drawOnBitmap(bitmap, Color.Black, 2f)
                onReturn(bitmap)
            },
            signatureState::gestureStarted,
            signatureState::gestureMoved
        )
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // Side-by-side layout for the matching window size classes
        if (theme.heightSizeClass < WindowHeightSizeClass.Expanded &&
            theme.widthSizeClass >= WindowWidthSizeClass.Expanded
        ) {
            // The row takes all height left above the button, and the list and the pad each get
            // half its width.
            Row(modifier = Modifier.weight(1f)) {
                TicketItemList(
                    ticket = ticket, signed = true,
                    null, Modifier.weight(1f)
                )
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    TicketSignature(
                        Modifier.align(Alignment.Center).aspectRatio(aspectRatio).padding(16.dp, 8.dp),
                        signatureState, signatureLayout
                    )
                }
            }
        } else {
            // The list absorbs the leftover height, while the pad's height comes from the full
            // width through the aspect ratio.
            TicketItemList(
                ticket = ticket, signed = true,
                null, Modifier.fillMaxWidth().weight(1f)
            )
            TicketSignature(
                Modifier.fillMaxWidth().aspectRatio(aspectRatio), signatureState,
                signatureLayout
            )
        }
        // The button always renders at a fixed 720 by 240 (3:1), whatever aspect ratio the tablet
        // reports. Only the tablet's own event path sizes the bitmap from the ratio.
        Button(onClick = {
                val bitmap = createSignatureBitmap(720, 240, Color.White)
                signatureState.drawOnBitmap(bitmap, Color.Black, 2f)
                onReturn(bitmap)
            },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            enabled = signatureState.signatureStarted.value
        ) {
            Text(text = "")
        }
    }
}

/**
 * Composable function to display the signature pad with the account's signature message.
 *
 * @param modifier Modifier for the card holding the signature pad.
 * @param signatureState The [SignaturePadState] managing the signature drawing state.
 * @param signatureLayout The signature tablet that is told the size of the pad.
 */
@Composable
private fun TicketSignature(modifier: Modifier = Modifier,
    signatureState: SignaturePadState,
    signatureLayout: SignatureTablet?
) {
    val account = LocalAccount.current
    Card(modifier = modifier) {
        Box {
            SignaturePad(
                signatureState, MaterialTheme.colorScheme.onSurface, 3.dp,
                Modifier.onSizeChanged { signatureLayout?.setCanvasSize(it.width, it.height) }
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .fillMaxSize()
            )
            // Declared after the pad inside the same Box, so the divider and message are drawn
            // over its bottom edge.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                account?.signatureMessage?.let {
                    Text(text = it,
                        modifier = Modifier.padding(16.dp, 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
