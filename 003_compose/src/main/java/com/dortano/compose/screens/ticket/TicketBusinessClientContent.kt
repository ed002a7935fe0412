package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.DomainDisabled
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortano.core.model.Customer
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketRules
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ticket_no_client_label
import com.dortano.compose.generated.resources.ticket_text
import org.jetbrains.compose.resources.stringResource

/**
 * Business client line: client name or a fallback text, plus an action button while the ticket can be edited.
 */
class TicketBusinessClientContent(
    private val client: Customer?,
    private val ticket: Ticket,
    private val onClick: () -> Unit
) {

    /**
     * Draws one of three layouts: a known client, an editable ticket with no client, or a closed
     * ticket with no client. The 16dp arrangement spaces every child in the row.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (client != null) {
                Icon(Icons.Default.Business, contentDescription = null)
                // Weight 1f gives the name the leftover width. A long name then ellipsizes on one
                // line, and the edit button stays visible at the end of the row.
                Box(modifier = Modifier.weight(1f)) {
                    Text(
                        modifier = Modifier,
                        text = client.name.orEmpty(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The edit button appears only while TicketRules.canEdit is true. Otherwise the
                // client name is shown read-only.
                if (TicketRules.canEdit(ticket)) {
                    IconButton(onClick) {
                        Icon(Icons.Default.Edit, contentDescription = null)
                    }
                }
            } else {
                // Without a client, whether the ticket can be edited picks both the icon and the text. The
                // closed-ticket branch reuses the icon from the client case.
                if (TicketRules.canEdit(ticket)) {
                    Icon(Icons.Default.DomainDisabled, contentDescription = null)
                    Text(
                        modifier = Modifier,
                        text = stringResource(Res.string.ticket_text),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    Icon(Icons.Default.Business, contentDescription = null)
                    Text(
                        modifier = Modifier,
                        text = stringResource(
                            Res.string.ticket_no_client_label
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
