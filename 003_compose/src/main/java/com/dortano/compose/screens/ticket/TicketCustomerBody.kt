package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dortano.core.model.Customer
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketStatus

import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ticket_alternate_customer_label
import com.dortano.compose.generated.resources.ticket_customer_label
import com.dortano.compose.generated.resources.ticket_no_customer_label

/**
 * Composable body that fills a row with the customer's icon, label and name, and with a fallback
 * label when there is no customer.
 */
internal class TicketCustomerBody(
    private val customer: Customer?,
    private val ticket: Ticket,
    private val onClick: () -> Unit
) {

    /**
     * scope is never read; the row and its children are emitted into the caller's layout.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Row: full width, padded, children spaced apart
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (customer != null) {
                Icon(Icons.Default.Person, stringResource(Res.string.ticket_customer_label))
                // Box taking the remaining width of the row
                Box(Modifier.weight(1f)) {
                    val displayName = customer.name
                    // With a null display name the box is still emitted but stays empty, which
                    // keeps the button in the same position.
                    if (displayName != null) {
                        Text(displayName, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
                // The box is closed before the button, so the button is a sibling in the row
                // rather than a child of the weighted box.
                // The action button is shown only for tickets whose status is OPEN; otherwise
                // onClick is never attached.
                if (ticket.status == TicketStatus.OPEN) {
                    IconButton(onClick, content = TicketScreenComposables.customerActionIcon)
                }
            } else {
                // This path runs only without a customer; the alternate label is used both as the
                // icon's label and as the visible text.
                if (ticket.vendor != null) {
                    Icon(Icons.Default.People, stringResource(Res.string.ticket_alternate_customer_label))
                    // The same string resource is read a second time for the text.
                    val label = stringResource(Res.string.ticket_alternate_customer_label)
                    Text(label, overflow = TextOverflow.Ellipsis, maxLines = 1)
                } else {
                    Icon(Icons.Default.Person, stringResource(Res.string.ticket_customer_label))
                    // With neither a customer nor an alternate, the customer icon is shown
                    // together with the no-customer text.
                    val label = stringResource(Res.string.ticket_no_customer_label)
                    Text(label, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }
}
