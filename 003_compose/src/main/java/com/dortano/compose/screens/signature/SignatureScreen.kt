/*
 * Collects a signature for a ticket and, once the view model reports completion, shows the
 * converted ticket total instead. The stateful SignatureScreen reads the view model's state and
 * picks between the signing UI and ReturnScreen. The signing path runs through
 * TicketSignatureContent, which lays out the item list, the pad and a save button, and then
 * through TicketSignature, which draws the pad. A drawn bitmap travels back up through onSigned,
 * is written by SignatureSaver under a key fixed for the composition, and that key is then passed
 * to onSignatureSaved. One pad state and one SignatureController are shared between the content
 * and the pad, so size changes and bitmap rendering work on the same objects.
 */
package com.dortano.compose.screens.signature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.dortano.compose.LocalWindowSizeClass
import com.dortano.compose.components.LocalCurrency
import com.dortano.compose.components.LocalSettings
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.TicketItemList
import com.dortano.compose.signature.SignatureBitmaps
import com.dortano.compose.signature.SignatureController
import com.dortano.compose.signature.SignatureSaver
import com.dortano.compose.signature.SignatureStateFactory
import com.dortano.core.data.util.CurrencyConverter
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.save
import com.dortano.compose.generated.resources.signature_title
import com.dortano.core.model.FileKeyFactory
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketAmounts
import com.dortano.core.navigation.signature.SignatureViewModel
import com.seanproctor.signaturepad.SignaturePad
import com.seanproctor.signaturepad.SignaturePadState
import com.seanproctor.signaturepad.rememberSignaturePadState
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Stateful entry point: the callback it hands to the stateless overload saves in a coroutine from
 * rememberCoroutineScope, so a pending save is cancelled if this screen leaves composition.
 */
@Composable
fun SignatureScreen(viewModel: SignatureViewModel, onBack: () -> Unit, onSigned: (ImageBitmap?) -> Unit) {
	val uiState by viewModel.state.collectAsState()
	val scope = rememberCoroutineScope()
	val config = LocalSettings.current
	// The key is remembered, so every save made while this screen stays in composition reuses the
	// same key rather than a fresh one per attempt.
	val key = remember {
		FileKeyFactory.vectorForOS(".jpg")
	}

	ScreenScaffold {
		if (!uiState.isComplete) {
			// A null batch type is turned into an empty string before it reaches the controller
			// factory.
			SignatureScreen(uiState.ticket, uiState.batchType ?: "", onBack) { bitmap ->
				scope.launch {
					// The save call comes before onSignatureSaved, so the view model gets the key
					// only after save returns; if save throws, onSignatureSaved is never called.
					SignatureSaver.save(bitmap, key, config)
					viewModel.onSignatureSaved(key)
				}
			}
		} else {
			// With no ticket, both the amount and the text stay null, and ReturnScreen receives a
			// null amount.
			val amountDecimal = viewModel.state.value.ticket?.let { ticket ->
				TicketAmounts.total(ticket)
			}
			val amountText = amountDecimal?.let { amount ->
				CurrencyConverter.convert(amount, LocalCurrency.current?.currency)
			}
			ReturnScreen(amountText, onSigned)
		}
	}
}

/**
 * Stateless overload that wraps the signing content in a titled scaffold whose back action calls
 * onBack.
 */
@Composable
fun SignatureScreen(ticket: Ticket?, batchType: String, onBack: () -> Unit, onSigned: (ImageBitmap) -> Unit) {
	ScreenScaffold(
		title = stringResource(Res.string.signature_title),
		navigateBack = onBack,
	) {
		TicketSignatureContent(ticket, batchType, onSigned)
	}
}


@Composable
fun TicketSignatureContent(ticket: Ticket?, batchType: String, onSigned: (ImageBitmap) -> Unit) {
	val account = LocalCurrency.current
	// One pad state holds the strokes; the pad records into it and the callbacks below render from
	// it into bitmaps.
	val drawerState = rememberSignaturePadState()
	val signature = SignatureStateFactory.rememberSignatureController(batchType, account?.name ?: "")
	val windowSizeClass = LocalWindowSizeClass.current
	val ratio by signature.aspectRatio.collectAsState()

	// Keyed on Unit, so the controller is wired once per composition of this content. The lambdas
	// clear the pad, render and emit a bitmap, and forward gesture starts and moves to the pad.
	LaunchedEffect(Unit) {
		signature.ensureReady(
			{ drawerState.clear() },
			{
				// The signature is rendered 720px wide, with the height taken from the canvas aspect ratio
				val height = (720f / ratio).toInt()
				val bitmap = SignatureBitmaps.create(720, height, Color.White)
				drawerState.drawOnBitmap(bitmap, Color.Black, 2f)
				onSigned(bitmap)
			},
			drawerState::gestureStarted,
			drawerState::gestureMoved
		)
	}

	BoxWithConstraints {
		Column(modifier = Modifier.fillMaxSize()) {
			// Two panes side by side only when the height class is below Expanded and the width class
			// is at least Expanded; otherwise the list is stacked above the signature.
			if (windowSizeClass.heightSizeClass < WindowHeightSizeClass.Expanded &&
				windowSizeClass.widthSizeClass >= WindowWidthSizeClass.Expanded
			) {
				// Both panes get weight 1, so the list and the signature split the row width
				// evenly.
				Row(modifier = Modifier.weight(1f)) {
					TicketItemList(ticket, true, null, Modifier.weight(1f))
					Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
						// The pad is centred in its half and keeps the controller's aspect ratio
						// within it.
						TicketSignature(
							Modifier.align(Alignment.Center)
								.aspectRatio(ratio)
								.padding(horizontal = 16.dp, vertical = 8.dp),
							drawerState,
							signature
						)
					}
				}
			} else {
				// Stacked layout: the list takes all leftover height, and the pad below spans the
				// full width, with its height equal to the width divided by ratio.
				TicketItemList(ticket, true, null, Modifier.fillMaxWidth().weight(1f))
				TicketSignature(Modifier.fillMaxWidth().aspectRatio(ratio), drawerState, signature)
			}
			// This button renders at a fixed 720×240 regardless of the current ratio. It stays
			// disabled until the pad reports a started signature.
			Button(
				onClick = {
					val bitmap = SignatureBitmaps.create(720, 240, Color.White)
					drawerState.drawOnBitmap(bitmap, Color.Black, 2f)
					onSigned(bitmap)
				},
				modifier = Modifier.fillMaxWidth().padding(16.dp),
				enabled = drawerState.signatureStarted.value
			) {
				Text(stringResource(Res.string.save))
			}
		}
	}
}

/**
 * Draws the pad on a card, reports each new pad size to the controller, and overlays a divider
 * plus, when set, the account name along the bottom edge.
 */
@Composable
fun TicketSignature(modifier: Modifier = Modifier, drawerState: SignaturePadState, signature: SignatureController?) {
	val account = LocalCurrency.current
	Card(modifier) {
		Box {
			// onSizeChanged passes the measured pixel size to the controller; with a null
			// controller, size changes are ignored.
			SignaturePad(
				drawerState,
				MaterialTheme.colorScheme.onSurface,
				3.dp,
				Modifier.onSizeChanged { signature?.onCanvasSized(it.width, it.height) }
					.background(MaterialTheme.colorScheme.surfaceContainerHighest)
					.fillMaxSize()
			)
			// This column fills the card on top of the pad with bottom arrangement, so the divider
			// and name form a signature line at the lower edge.
			Column(
				modifier = Modifier.fillMaxSize(),
				verticalArrangement = Arrangement.Bottom,
				horizontalAlignment = Alignment.CenterHorizontally
			) {
				HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
				val name = account?.name
				if (name != null) {
					Text(
						text = name,
						modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
						color = MaterialTheme.colorScheme.onSurfaceVariant,
						style = MaterialTheme.typography.bodySmall
					)
				}
			}
		}
	}
}
