/*
 * Shows one shipment read from the view model's shipmentState and uiState flows, and sends every
 * edit back to the view model or to the navigation callbacks passed in. While shipmentState is
 * null, only a loading text is drawn. Once a shipment arrives, its header fields, status control,
 * notes field and sorted package list are built from it. The top bar opens a barcode dialog,
 * requests printing, or opens an overflow menu with cancel and export. A scanned code of the form
 * package:<uuid> is parsed and passed to assignPackage.
 */
package com.dortano.compose.screens.shipment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.DatePickerField
import com.dortano.compose.components.BarcodeInputButton
import com.dortano.compose.components.BarcodeInputDialog
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.PackageList
import com.dortano.compose.components.DropdownSelector
import com.dortano.compose.components.PathPicker
import com.dortano.compose.theme.screenPadding
import com.dortano.core.common.util.UuidParser.parseOrNull as parseUuidOrNull
import com.dortano.core.common.util.formatDateTime as formatForDisplay
import com.dortano.core.model.PackageId
import com.dortano.core.model.ShipmentStatus
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.bol_date
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.notes
import com.dortano.compose.generated.resources.status
import com.dortano.compose.generated.resources.more

import org.jetbrains.compose.resources.stringResource

/**
 * Content composable for the Shipment Detail screen.
 */
@Composable
fun ShipmentScreen(
    viewModel: ShipmentViewModel,
    onPackageClick: (PackageId) -> Unit,
    onAddPackage: () -> Unit,
    onEditBuyer: () -> Unit,
    onEditCarrier: () -> Unit,
    onBack: () -> Unit
) {
    // A null value means the shipment has not been loaded yet; the rest of the screen branches on
    // this.
    val bol = viewModel.shipmentState.collectAsState().value
    // Until loading finishes, the title reads "Shipment: loading".
    val bolNumber = bol?.number ?: "loading"
    val uiState by viewModel.uiState.collectAsState()
    // Remembered so that the scan dialog stays open across recompositions until it is dismissed or
    // gets a valid result.
    var showScanDialog by remember { mutableStateOf(false) }
    // Remembered so that the scaffold gets the same host on every recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // The actions slot holds the scan, print and overflow controls, which are shown even while the
    // shipment is still loading.
    ScreenScaffold(
        title = "Shipment: $bolNumber",
        snackbarHostState = snackbarHostState,
        navigateBack = onBack,
        actions = {
            BarcodeInputButton(onClick = { showScanDialog = true })
            IconButton(
                onClick = viewModel::requestPrint,
                enabled = !uiState.printing
            ) { Icon(Icons.Filled.Print, contentDescription = null) }
            var menuExpanded by remember { mutableStateOf(false) }
            TextButton(
                onClick = { menuExpanded = !menuExpanded }
            ) {
                // Drawn inside the TextButton ahead of the label, so it sits to the left of the
                // "more" text.
                ShipmentScreenSingletons.trailingIconLambda()
                Text(stringResource(Res.string.more))
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false }
            ) {
                // Closes the menu after calling cancelShipment, so the menu does not stay open
                // once the action has run.
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.cancel)) },
                    onClick = {
                        viewModel.cancelShipment()
                        menuExpanded = false
                    }
                )
                // Passes each path the picker reports straight to exportDocument.
                PathPicker(onPath = viewModel::exportDocument, canSave = true)
            }
        }
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Both branches read bol, and the else branch gets a non-null bol through Kotlin's
            // smart cast.
            when {
                bol == null -> {
                    Text(
                        text = "Loading...",
                        modifier = Modifier.padding(horizontal = screenPadding(), vertical = 16.dp)
                    )
                }
                else -> {
                    // The inner Column adds horizontal screen padding to the header fields only;
                    // the package list below it spans the full width.
                    Column(
                        modifier = Modifier.padding(horizontal = screenPadding()),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            text = "Created: " + bol.createdAt.formatForDisplay(),
                            style = MaterialTheme.typography.bodySmall
                        )

                        // A shipment with no buyer shows "Buyer: Not specified" and still offers
                        // the edit button.
                        val buyerName = bol.buyer?.name ?: "Not specified"
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Buyer: $buyerName")
                            IconButton(
                                onClick = onEditBuyer,
                            ) { Icon(Icons.Filled.Edit, contentDescription = null) }
                        }

                        // A carrier is handled the same way as the buyer, with its own edit
                        // callback.
                        val carrierName = bol.carrier?.name ?: "Not specified"
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Carrier: $carrierName")
                            IconButton(
                                onClick = onEditCarrier,
                            ) { Icon(Icons.Filled.Edit, contentDescription = null) }
                        }

                        // BOL Date picker
                        DatePickerField(
                            date = bol.date,
                            onDateSelected = viewModel::setShippingDate,
                            label = Res.string.bol_date
                        )

                        // Status dropdown
                        if (bol.status != ShipmentStatus.CANCELLED) {
                            // Only these three statuses can be picked; a cancelled shipment skips
                            // the dropdown and shows a read-only label.
                            val editableStatuses = listOf(ShipmentStatus.DRAFT, ShipmentStatus.IN_TRANSIT, ShipmentStatus.DELIVERED)
                            val currentStatus = bol.status
                            // Keyed on currentStatus, so the remembered index is rebuilt whenever
                            // the view model reports a new status. indexOf gives -1 for a status
                            // outside editableStatuses.
                            val selectedIndex = remember(currentStatus) {
                                mutableIntStateOf(editableStatuses.indexOf(bol.status))
                            }
                            // Labels come from toString, so onItemSelected maps a label back to
                            // its status by its position in this list.
                            val statusLabels = editableStatuses.map { it.toString() }
                            // Disabled while the shipment has no date, so the status cannot change
                            // until a BOL date is set.
                            DropdownSelector(
                                selectedIndex = selectedIndex.intValue,
                                items = statusLabels,
                                label = stringResource(Res.string.status),
                                onItemSelected = { label ->
                                    val index = statusLabels.indexOf(label)
                                    selectedIndex.intValue = index
                                    viewModel.setStatus(editableStatuses[index])
                                },
                                enabled = bol.date != null
                            )
                        } else {
                            // For a cancelled shipment, this reads "Status: CANCELLED", assuming
                            // the enum's default toString.
                            Text("Status: ${bol.status}")
                        }

                        // Notes field
                        val notesState = remember { mutableStateOf(bol.description ?: "") }
                        // The field shows this local text rather than bol.description, so typing
                        // is not tied to a round trip through the view model.
                        val notes = notesState.value

                        // Text that is blank or only whitespace is sent as null. For example, "  "
                        // calls setNote(null) but the field keeps showing the two spaces.
                        OutlinedTextField(
                            value = notes,
                            onValueChange = {
                                viewModel.setNote(it.takeIf { it.isNotBlank() })
                                notesState.value = it
                            },
                            label = { Text(stringResource(Res.string.notes)) }
                        )

                        // Add package
                        TextButton(
                            onClick = onAddPackage,
                            modifier = Modifier.fillMaxWidth()
                        ) { ShipmentScreenSingletons.buttonLabelLambda() }

                    }

                    // Packages List
                    PackageList(
                        packages = bol.packages.orEmpty().sortedWith(PackageSortComparator()),
                        onClick = { pkg -> onPackageClick(pkg.id) },
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    )
                }
            }
        }
    }

    // The dialog is drawn outside the scaffold and appears only while showScanDialog is true.
    if (showScanDialog) {
        // Splitting with limit 2 cuts only at the first colon. A result with no colon leaves
        // uuidStr null, and any other prefix, such as "box:<uuid>", leaves the dialog open with
        // nothing assigned.
        BarcodeInputDialog(
            onDismiss = { showScanDialog = false },
            onResult = { result ->
                // Extract UUID from format "package:uuid" and dispatch
                val parts = result.split(':', limit = 2)
                val prefix = parts.getOrNull(0)
                val uuidStr = parts.getOrNull(1)
                val uuid = if (uuidStr != null) parseUuidOrNull(uuidStr) else null
                if (prefix == "package" && uuid != null) {
                    // The dialog closes only after a result parses correctly; a bad scan keeps it
                    // open so the user can try again.
                    viewModel.assignPackage(PackageId(uuid))
                    showScanDialog = false
                }
            }
        )
    }
}
