/*
 * Shows an alert dialog for choosing and pairing a barcode scanner, or for confirming the one
 * already active. The active scanner name is collected from the manager as state. When it is
 * non-null, the dialog shows that name and a single button that closes it. When it is null, the
 * dialog shows a dropdown, a confirm button that pairs the selection and a dismiss button. The
 * scanner list and the selection are remembered states: the dropdown writes the selection and the
 * confirm button reads it.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import com.dortano.core.barcode.BarcodeScanner
import com.dortano.core.barcode.BarcodeScannerManager
import com.dortano.core.barcode.BarcodeScannerPort

@Composable
/**
 * Scanner Pairing Dialog
 *
 */
fun ScannerPairingDialog(
    manager: BarcodeScannerPort,
    dismissDialog: () -> Unit,
) {
    // The smart cast from this check lets the rest of the file use the manager as
    // BarcodeScannerManager; any other port implementation throws IllegalStateException.
    check(manager is BarcodeScannerManager)
    // Reading the collected value recomposes the dialog whenever the active scanner changes,
    // switching between the pairing and active-scanner layouts.
    val scannerName = manager.activeScanner().collectAsState().value

    // Starts empty, so the dropdown has no options until the effect below has run.
    val scanList = remember { mutableStateOf(listOf<BarcodeScanner>()) }
    val selectedScanner = remember { (mutableStateOf(null as BarcodeScanner?)) }

    // The Unit key runs this once per entry into composition; the list is not refreshed while the
    // dialog stays open.
    LaunchedEffect(Unit) {
        updateScanList(scanList, manager.scanners())
    }

    AlertDialog(
        onDismissRequest = dismissDialog,
        title = ScannerPairingDialogSingletons.secondaryLabel,
        text = { PairingInstructions(scannerName, selectedScanner, scanList) },
        dismissButton = { dismissButton(scannerName, dismissDialog) },
        confirmButton = {
            ScannerPairingContent(
                scannerName,
                manager,
                dismissDialog,
                selectedScanner
            )
        }
    )
}

private fun updateScanList(
    scanList: MutableState<List<BarcodeScanner>>,
    newList: List<BarcodeScanner>
) {
    scanList.value = newList
}

@Composable
private fun ScannerPairingContent(
    scannerName: String?,
    manager: BarcodeScannerManager,
    dismissDialog: () -> Unit,
    selectedScanner: MutableState<BarcodeScanner?>
) {
    // A null name means no scanner is active, so the confirm button pairs instead of just closing.
    scannerName?.let {
        TextButton(
            onClick = dismissDialog,
            content = ScannerPairingDialogSingletons.connectButton
        )
    } ?: run {
        TextButton(
            onClick = {
                pairSelectedScanner(selectedScanner, manager)
            },
            content = ScannerPairingDialogSingletons.title
        )
    }
}

@Composable
private fun dismissButton(
    scannerName: String?,
    dismissDialog: () -> Unit
) {
    // With an active scanner the empty let block yields Unit rather than null, so run is skipped
    // and no dismiss button appears.
    scannerName?.let { } ?: run {
        TextButton(
            onClick = dismissDialog,
            content = ScannerPairingDialogSingletons.subtitle
        )
    }
}

private fun pairSelectedScanner(
    selectedScanner: MutableState<BarcodeScanner?>,
    manager: BarcodeScannerManager
) {
    // With nothing selected the click does nothing; in either case the dialog is left open.
    selectedScanner.value?.let { scanner ->
        manager.pair(scanner.id)
    }
}

/**
 * A null item is labelled "None" in the dropdown.
 */
@Composable
private fun scannerLabel(scannerItem: BarcodeScanner?): String = scannerItem?.name ?: "None"

private fun onScannerSelected(
    scanner: MutableState<BarcodeScanner?>,
    selectedScanner: BarcodeScanner?
) {
    scanner.value = selectedScanner
}

@Composable
private fun PairingInstructions(
    scannerName: String?,
    selectedScanner: MutableState<BarcodeScanner?>,
    scanList: MutableState<List<BarcodeScanner>>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Please contact support for assistance setting up your Zebra barcode scanner")

        scannerName?.let { name ->
            Text(text = "Active scanner: $name")
        } ?: run {
            DropdownField(
                selected = selectedScanner.value,
                options = scanList.value,
                label = "Scanner",
                onSelected = { item -> onScannerSelected(selectedScanner, item) },
                itemLabel = { scannerItem -> scannerLabel(scannerItem) }
            )
        }
    }
}
