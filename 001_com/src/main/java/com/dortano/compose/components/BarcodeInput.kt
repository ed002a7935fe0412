package com.dortano.compose.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.clearText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.scan_barcode
import com.dortano.core.barcode.BarcodeReader
import kotlinx.coroutines.flow.first
import org.jetbrains.compose.resources.stringResource

/**
 * Opens the barcode input.
 */
@Composable
fun BarcodeInputButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Default.QrCodeScanner, contentDescription = stringResource(Res.string.scan_barcode))
    }
}

/**
 * Takes a barcode typed in or sent by a keyboard-mode scanner, which ends it with Enter. Each
 * code goes to onResult and the field is cleared for the next; the caller closes the dialog.
 */
@Composable
fun BarcodeInputDialog(onDismiss: () -> Unit, onResult: (String) -> Unit) {
    val state = rememberTextFieldState()
    val focusRequester = remember { FocusRequester() }
    fun submit() {
        val text = state.text.toString().trim()
        state.clearText()
        if (text.isNotEmpty()) onResult(text)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.scan_barcode)) },
        text = {
            OutlinedTextField(
                state = state,
                modifier = Modifier.focusRequester(focusRequester),
                lineLimits = TextFieldLineLimits.SingleLine,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                onKeyboardAction = { submit() },
            )
        },
        confirmButton = { ConfirmButton(onClick = ::submit) },
        dismissButton = { CancelButton(onClick = onDismiss) },
    )
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

/**
 * A scan button with its own barcode input: each scanned code goes to onScanResult.
 */
@Composable
fun ScanButton(onScanResult: (String) -> Unit) {
    var showInput by remember { mutableStateOf(false) }
    BarcodeInputButton(onClick = { showInput = true })
    if (showInput) {
        BarcodeInputDialog(
            onDismiss = { showInput = false },
            onResult = {
                showInput = false
                onScanResult(it)
            },
        )
    }
}

/**
 * Waits for the scanner: it shows until [barcodeReader] reports the next scan, which the screen's
 * own collector of the reader handles, or until it is dismissed.
 */
@Composable
fun BarcodeScannerDialog(barcodeReader: BarcodeReader, onDismiss: () -> Unit) {
    LaunchedEffect(barcodeReader) {
        barcodeReader.barcodes().first()
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.scan_barcode)) },
        confirmButton = {},
        dismissButton = { CancelButton(onClick = onDismiss) },
    )
}
