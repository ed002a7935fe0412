package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.category
import com.dortano.compose.generated.resources.change_commodity
import com.dortano.compose.generated.resources.change_shipment
import com.dortano.compose.generated.resources.commodityLabel
import com.dortano.compose.generated.resources.delete
import com.dortano.compose.generated.resources.delete_package_confirmation
import com.dortano.compose.generated.resources.net_weight
import com.dortano.compose.generated.resources.package_bale_icon
import com.dortano.compose.generated.resources.package_box_icon
import com.dortano.compose.generated.resources.package_container_icon
import com.dortano.compose.generated.resources.package_trailer_icon
import com.dortano.compose.generated.resources.shipmentLabel
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.common.value.Weight
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.PackageType
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.Shipment
import com.dortano.core.model.weight.UnitOfMeasure
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PackageCommoditySection(
    pkg: ShipmentPackage,
    commodity: Commodity?,
    category: Category?,
    showPhotoButton: Boolean,
    onChangeTapped: () -> Unit,
    onTakePhoto: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(PackageEditorSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes the spare width, pushing the buttons to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(Res.string.category),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A null category or commodity shows "--" so the row keeps its height.
                Text(
                    text = category?.name ?: "--",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = stringResource(Res.string.commodityLabel),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = commodity?.name ?: "--",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The photo button is optional; the change button is always shown.
            if (showPhotoButton) {
                IconButtonContainer(onClick = onTakePhoto) {
                    Icon(
                        imageVector = Icons.Default.PhotoCamera,
                        contentDescription = null,
                    )
                }
            }
            IconButtonContainer(onClick = onChangeTapped) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = stringResource(Res.string.change_commodity),
                )
            }
        }
    }
}

@Composable
private fun PackageNetSection(
    netDecimal: Weight,
    unit: UnitOfMeasure,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(PackageEditorSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted label pushes the value to the right edge.
            Text(
                text = stringResource(Res.string.net_weight),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            // Shows the weight's string form followed by the unit's enum name.
            Text(
                text = "$netDecimal ${unit.name}",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun PackagePackageTypeSection(
    packageType: PackageType?,
    onSelect: (PackageType) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(PackageEditorSpacing.lg),
            horizontalArrangement = Arrangement.spacedBy(PackageEditorSpacing.sm),
        ) {
            // One equal-width button per PackageType, in declaration order; a null packageType
            // highlights none of them.
            PackageType.entries.forEach { type ->
                val isSelected = packageType == type
                OutlinedButton(
                    onClick = { onSelect(type) },
                    modifier = Modifier.weight(1f),
                    colors = if (isSelected) {
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        )
                    } else {
                        ButtonDefaults.outlinedButtonColors()
                    },
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            painter = painterResource(packageTypeIcon(type)),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PackageShipmentSection(
    shipment: Shipment?,
    onChangeTapped: (() -> Unit)?,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(PackageEditorSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(Res.string.shipmentLabel),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A missing shipment shows "--" rather than an empty line.
                Text(
                    text = shipment?.number ?: "--",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                )
            }
            // A null callback hides the edit button, leaving the shipment read-only.
            if (onChangeTapped != null) {
                IconButtonContainer(onClick = onChangeTapped) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = null,
                    )
                }
            }
        }
    }
}

@Composable
private fun DeletePackageDialog(
    dismissDialog: () -> Unit,
    deleteItem: () -> Unit,
) {
    // Tapping outside or pressing back runs the same dismissDialog as the cancel button.
    // Confirming only calls deleteItem; the dialog stays until the caller stops composing it.
    AlertDialog(
        onDismissRequest = dismissDialog,
        confirmButton = {
            deleteConfirmButton(onClick = deleteItem)
        },
        dismissButton = {
            deleteDialogButton(onClick = dismissDialog)
        },
        title = { Text(stringResource(Res.string.delete)) },
        text = {
            Text(stringResource(Res.string.delete_package_confirmation))
        },
    )
}

@Composable
private fun ShipmentPickerDialog(
    shipments: List<Shipment>,
    selectedId: ShipmentId?,
    onSelect: (ShipmentId) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot is left empty because choosing a shipment happens through onSelect in the
    // list; the only button dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            ShipmentPickerDialogContent(onDismiss)
        },
        title = { Text(stringResource(Res.string.change_shipment)) },
        text = {
            ShipmentPickerContent(
                shipments = shipments,
                selectedShipmentId = selectedId,
                onSelect = onSelect,
            )
        },
    )
}

/**
 * The when has no else branch, so adding a PackageType fails to compile until it gets an icon
 * here.
 */
private fun packageTypeIcon(type: PackageType): DrawableResource =
    when (type) {
        PackageType.BOX -> Res.drawable.package_box_icon
        PackageType.BALE -> Res.drawable.package_bale_icon
        PackageType.CONTAINER -> Res.drawable.package_container_icon
        PackageType.TRAILER -> Res.drawable.package_trailer_icon
    }

/**
 * NONE maps to null so that no text field takes focus.
 */
private fun focusRequesterFor(
    grossFocusRequester: FocusRequester,
    tareFocusRequester: FocusRequester,
    field: PackageActiveField,
): FocusRequester? =
    when (field) {
        PackageActiveField.GROSS -> grossFocusRequester
        PackageActiveField.TARE -> tareFocusRequester
        PackageActiveField.NONE -> null
    }

/**
 * NONE yields an empty string, which applyInput would read as blank; with NONE as the field that
 * clears nothing.
 */
private fun activeInputText(
    activeField: MutableState<PackageActiveField>,
    inputText: MutableState<WeightInputText>,
): String =
    when (activeField.value) {
        PackageActiveField.GROSS -> inputText.value.gross
        PackageActiveField.TARE -> inputText.value.tare
        PackageActiveField.NONE -> ""
    }

/**
 * Parsing happens before the field check, so a NONE field discards the text whether it parses or
 * not.
 */
private fun applyInput(
    viewModel: PackageEditorViewModel,
    activeField: MutableState<PackageActiveField>,
    text: String,
) {
    // Blank input clears the weight; input that does not parse is ignored
    val weight = if (text.isBlank()) {
        null
    } else {
        // The return leaves the whole function, so an unparseable entry changes neither gross nor
        // tare.
        MoneyFormatter.parseWeight(text) ?: return
    }
    when (activeField.value) {
        PackageActiveField.GROSS -> viewModel.updateGross(weight)
        PackageActiveField.TARE -> viewModel.updateTare(weight)
        // With no active field, input is dropped and the view model is not called.
        PackageActiveField.NONE -> Unit
    }
}
