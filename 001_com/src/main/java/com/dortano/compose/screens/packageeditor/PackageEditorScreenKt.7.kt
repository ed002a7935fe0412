package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.addToShipment
import com.dortano.compose.generated.resources.packageType
import com.dortano.compose.generated.resources.shipment
import com.dortano.compose.generated.resources.shipmentLabel
import com.dortano.core.model.PackageType
import com.dortano.core.model.Shipment
import org.jetbrains.compose.resources.stringResource

/**
 * Holds no selection state; the caller must pass the new type back in.
 */
@Composable
private fun PackagePackageTypeSection(
    type: PackageType,
    onTypeSelected: (PackageType) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(Res.string.packageType),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
        ) {
            PackageTypeSegments(type, onTypeSelected)
        }
    }
}

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
private fun RowScope.ShipmentLabel(shipment: Shipment?) {
    // The content description is null because the text beside it already names the action.
    IconComponent(Res.drawable.shipment, null, modifier = Modifier.size(18.dp))
    // Uses the Material button icon spacing so the gap matches standard icon buttons.
    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    // Shows the shipment label when a shipment is set and the add-to-shipment prompt when it is
    // null; maxLines = 1 keeps the row at a single line.
    Text(
        stringResource(
            if (shipment != null) Res.string.shipmentLabel
            else Res.string.addToShipment
        ),
        maxLines = 1,
    )
}
