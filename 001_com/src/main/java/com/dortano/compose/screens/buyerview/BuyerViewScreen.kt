/*
 * Shows one buyer and their shipments, reading both from the view model as flows collected into
 * Compose state. The buyer starts as null, so the first frames show the fallback title and an
 * empty state until a value arrives, while the shipment list starts empty. Taps on the edit
 * action, the back control and each shipment row go out through the callbacks, so the caller
 * handles all navigation.
 */
package com.dortano.compose.screens.buyerview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.bills_of_lading
import com.dortano.compose.generated.resources.buyer
import com.dortano.compose.components.EmptyState
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.theme.screenPadding
import com.dortano.core.common.util.DateFormatter.formatDate
import com.dortano.core.model.Buyer
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentId
import org.jetbrains.compose.resources.stringResource

@Composable
fun BuyerViewScreen(
    viewModel: BuyerViewModel,
    editBuyer: () -> Unit,
    viewBol: (ShipmentId) -> Unit,
    navigateBack: () -> Unit
) {
    // Null until the account flow emits, which drives both the title fallback and the choice
    // between content and the empty state below.
    val buyer by viewModel.account.collectAsState(null)

    ScreenScaffold(
        title = buyer?.name
            ?: stringResource(Res.string.buyer),
        navigateBack = navigateBack,
        actions = {
            IconButton(onClick = editBuyer) {
                Icon(Icons.Default.Edit, "")
            }
        }
    ) {
        // Starts as an empty list, so the card shows only its heading until shipments arrive.
        val tickets by viewModel.tickets.collectAsState(emptyList())

        if (buyer != null) {
            // A property read through a state delegate cannot be smart-cast, so the non-null
            // assertion is needed even after the explicit check.
            BuyerViewContent(buyer!!, tickets, viewBol)
        } else {
            EmptyState()
        }
    }
}

@Composable
private fun BuyerViewContent(
    buyer: Buyer,
    bols: List<Shipment>,
    viewBol: (ShipmentId) -> Unit
) {
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(
            text = buyer.name,
            modifier = Modifier.padding(horizontal = screenPadding()),
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(Modifier.height(8.dp))

        SpacedColumn(
            contentPadding = PaddingValues(horizontal = screenPadding())
        ) {
            OutlinedCard {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = stringResource(Res.string.bills_of_lading),
                        style = MaterialTheme.typography.headlineSmall
                    )

                    Spacer(Modifier.height(8.dp))

                    // Each shipment becomes one row in list order; an empty list leaves the card
                    // with only its heading.
                    bols.forEach { ticket ->
                        ListItem(
                            headlineContent = { Text(ticket.number) },
                            modifier = Modifier.clickable {
                                // Hands only the row's id to the caller, which decides where to
                                // go.
                                viewBol(ticket.id)
                            },
                            overlineContent = {
                                ticket.date?.let {
                                    Text(formatDate(it))
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
