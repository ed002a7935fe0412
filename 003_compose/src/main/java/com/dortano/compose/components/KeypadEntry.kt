/*
 * Turns key presses into an edited numeric string and reports each change upward. KeypadEntry
 * keeps the text as local state and sends both hardware key events and taps from KeypadGrid
 * through the same handleKeyPress, which maps each key to a callback. Those callbacks accept new
 * text only within maxLength and forward it through onValueChange. Enter, left arrow and Tab pass
 * control back to the caller. The sign is held outside as isNegative and never appears in the
 * text.
 */
package com.dortano.compose.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import co.touchlab.kermit.Logger
import com.dortano.compose.input.Reset
import com.dortano.core.model.KeypadConfig
import kotlinx.coroutines.launch

/**
 * The enabled flag gates both input paths, so a disabled entry ignores taps and keys but still
 * consumes hardware key events.
 */
@Composable
fun KeypadEntry(
	modifier: Modifier,
	label: String,
	initialValue: String,
	enabled: Boolean,
	onValueChange: (String) -> Unit,
	onSubmit: (String) -> Unit,
	onClear: (String) -> Unit,
	showDecimal: Boolean,
	onInput: suspend () -> String?,
	allowNegative: Boolean,
	isNegative: Boolean,
	onNegativeChange: (Boolean) -> Unit,
	showDone: Boolean,
	keypadConfig: KeypadConfig? = null,
	maxLength: Int = 15
) {
	// Keyed on initialValue and label, so a change to either discards the edits and restarts from
	// the new initialValue.
	var text by remember(initialValue, label) { mutableStateOf(initialValue) }
	// The Tab path uses this scope because onInput suspends and the key handler cannot.
	val scope = rememberCoroutineScope()
	val focusRequester = remember { FocusRequester() }
	Column(modifier = modifier) {
		KeypadDisplay(text, label, keypadConfig)
		Spacer(Modifier.height(8.dp))
		KeypadGrid(
			modifier = Modifier
				.focusRequester(focusRequester)
				.onKeyEvent { keyEvent ->
					if (keyEvent.type == KeyEventType.KeyDown && enabled) {
						handleKeyPress(
							key = keyEvent.key,
							text = text,
							onValueChange = { newText ->
								if (newText.length <= maxLength) {
									// Results that are too long are dropped silently; with
									// maxLength 15, a sixteenth digit leaves the text unchanged.
									text = newText
									onValueChange(text)
								}
							},
							onSubmit = {
								text = initialValue
								onValueChange(text)
							},
							onClear = { onSubmit(text) },
							onDelete = { onClear(text) },
							onDone = {
								scope.launch {
									// This runs after the key handler has returned. A null result
									// leaves the text as it was, and adopted input skips the
									// maxLength check.
									onInput()?.let { input ->
										text = input
										onValueChange(text)
									}
								}
							},
							onNegate = { if (allowNegative) onNegativeChange(!isNegative) }
						)
					}
					// Returning true marks every key event as consumed, key-up events included.
					true
				}
				.focusable(),
			onKey = { key ->
				if (enabled) {
					// Uses the same mapping as the hardware path, so taps and physical keys behave
					// alike.
					handleKeyPress(
						key = key,
						text = text,
						onValueChange = { newText ->
							if (newText.length <= maxLength) {
								text = newText
								onValueChange(text)
							}
						},
						onSubmit = {
							text = initialValue
							onValueChange(text)
						},
						onClear = { onSubmit(text) },
						onDelete = { onClear(text) },
						onDone = {
							scope.launch {
								onInput()?.let { input ->
									text = input
									onValueChange(text)
								}
							}
						},
						onNegate = { if (allowNegative) onNegativeChange(!isNegative) }
					)
				}
			},
			enabled = enabled,
			showDecimal = showDecimal,
			allowNegative = allowNegative,
			isNegative = isNegative,
			showDone = showDone,
		)
		// Focus request on composition
		LaunchedEffect(Unit) {
			// Focus lets the grid receive hardware key events without being tapped first.
			focusRequester.requestFocus()
		}
	}
}


/**
 * As called from KeypadEntry, onSubmit restores the initial value. onClear forwards the text to
 * the caller's onSubmit, and onDelete forwards it to the caller's onClear.
 */
private fun handleKeyPress(
	key: Key,
	text: String,
	onValueChange: (String) -> Unit,
	onSubmit: () -> Unit,
	onClear: () -> Unit,
	onDelete: () -> Unit,
	onDone: () -> Unit,
	onNegate: () -> Unit
) {
	when (key) {
		// Clearing to empty always passes the length check.
		Key.Escape -> onValueChange("")
		Key.Backspace, Key.Delete -> {
			// On empty text the end index is coerced to zero, which gives "" again; "12" becomes
			// "1".
			val newText = text.substring(0, (text.length - 1).coerceAtLeast(0))
			onValueChange(newText)
		}
		Key.Enter, Key.NumPadEnter -> onClear()
		Key.DirectionLeft -> onDelete()
		// Both minus keys toggle the separate sign flag, and only where negatives are allowed.
		Key.Minus -> onNegate()
		Key.Period, Key.NumPadDot -> {
			// Only an existing dot is checked here, so "3" becomes "3." and a second dot is
			// ignored.
			if (!text.contains(".")) {
				onValueChange("$text.")
			}
		}
		// Digits are appended and leading zeros are kept, so "0" followed by 7 gives "07".
		Key.Zero, Key.NumPad0 -> onValueChange("$text" + "0")
		Key.One, Key.NumPad1 -> onValueChange("$text" + "1")
		Key.Two, Key.NumPad2 -> onValueChange("$text" + "2")
		Key.Three, Key.NumPad3 -> onValueChange("$text" + "3")
		Key.Four, Key.NumPad4 -> onValueChange("$text" + "4")
		Key.Five, Key.NumPad5 -> onValueChange("$text" + "5")
		Key.Six, Key.NumPad6 -> onValueChange("$text" + "6")
		Key.Seven, Key.NumPad7 -> onValueChange("$text" + "7")
		Key.Eight, Key.NumPad8 -> onValueChange("$text" + "8")
		Key.Nine, Key.NumPad9 -> onValueChange("$text" + "9")
		// App-defined key that restores the initial value
		Key.Reset -> onSubmit()
		// Tab starts the asynchronous onInput path in KeypadEntry.
		Key.Tab -> onDone()
		Key.NumPadSubtract -> onNegate()
		else -> Logger.i("Unhandled key: $key")
	}
}
