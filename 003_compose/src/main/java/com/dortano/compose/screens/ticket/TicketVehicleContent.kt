package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dortano.core.model.TicketRules
import com.dortano.core.model.Ticket
import com.dortano.core.model.Vehicle

import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ticket_no_vehicle_text
import com.dortano.compose.generated.resources.ticket_vehicle_icon_description
import com.dortano.compose.generated.resources.ticket_vehicle_name_fallback

internal class TicketVehicleContent(
    private val ticket: Ticket?,
    private val vehicle: Vehicle?,
    private val onClick: () -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(it: ColumnScope) {
        // Row holding the vehicle icon and the vehicle details
        Row(
            modifier = Modifier.padding(8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(Icons.Default.DirectionsCar, stringResource(Res.string.ticket_vehicle_icon_description))
            // The branches are checked in order, so an editable ticket with no customer always
            // gets the tooltip, even when vehicle is null.
            if (ticket?.driver == null && TicketRules.canEdit(ticket)) {
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = TicketScreenComposables.vehicleTooltip,
                    state = rememberTooltipState(),
                    content = TicketScreenComposables.vehicleTooltipContent,
                )
            } else if (vehicle == null && TicketRules.canEdit(ticket)) {
                val descriptionText: String = stringResource(Res.string.ticket_no_vehicle_text)
                Text(descriptionText, overflow = TextOverflow.Ellipsis, maxLines = 1)
            } else {
                // Box with the vehicle name, taking the remaining width of the row
                Box(Modifier.weight(1.0f), contentAlignment = Alignment.TopStart) {
                    // A null ticket or a null display name both fall back to the localized
                    // vehicle-name label.
                    var displayName: String? = ticket?.vehicle?.displayName
                    if (displayName == null) {
                        displayName = stringResource(Res.string.ticket_vehicle_name_fallback)
                    }
                    Text(displayName, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                // The weighted box is closed, so the optional button below is laid out in the
                // row beside it rather than inside it.
                // The button needs both an editable ticket and a vehicle on it. A null ticket
                // never shows it.
                if (TicketRules.canEdit(ticket) && ticket?.vehicle != null) {
                    // The card leaves the row 24dp of height, so the button has no vertical padding.
                    TextButton(onClick, contentPadding = PaddingValues(horizontal = 12.dp)) {
                        TicketScreenComposables.styledText()
                    }
                }
            }
        }
    }
}
