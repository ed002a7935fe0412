/*
 * Maps each TicketStatus to its display string, its icon and its theme color, so that a status
 * looks the same wherever it is shown. All three are exhaustive when expressions with no else
 * branch, so adding a TicketStatus value stops compilation until each mapping gets a case for it.
 */
package com.dortano.compose.util

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ticketStatusClosed
import com.dortano.compose.generated.resources.ticketStatusClosedIcon
import com.dortano.compose.generated.resources.ticketStatusHeld
import com.dortano.compose.generated.resources.ticketStatusHeldIcon
import com.dortano.compose.generated.resources.ticketStatusOpen
import com.dortano.compose.generated.resources.ticketStatusOpenIcon
import com.dortano.compose.generated.resources.ticketStatusPaid
import com.dortano.compose.generated.resources.ticketStatusPaidIcon
import com.dortano.compose.generated.resources.ticketStatusVoided
import com.dortano.compose.generated.resources.ticketStatusVoidedIcon
import com.dortano.core.model.TicketStatus
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/**
 * Returns a resource reference, not text. Callers resolve it, for example with stringResource, to
 * get the localized label.
 */
fun TicketStatus.statusLabel(): StringResource = when (this) {
    TicketStatus.OPEN -> Res.string.ticketStatusOpen
    TicketStatus.PAID -> Res.string.ticketStatusPaid
    TicketStatus.CLOSED -> Res.string.ticketStatusClosed
    TicketStatus.VOIDED -> Res.string.ticketStatusVoided
    TicketStatus.HELD -> Res.string.ticketStatusHeld
}

/**
 * Follows the same one-to-one mapping as statusLabel, so each status keeps a matching label and
 * icon.
 */
fun TicketStatus.statusIcon(): DrawableResource = when (this) {
    TicketStatus.OPEN -> Res.drawable.ticketStatusOpenIcon
    TicketStatus.PAID -> Res.drawable.ticketStatusPaidIcon
    TicketStatus.CLOSED -> Res.drawable.ticketStatusClosedIcon
    TicketStatus.VOIDED -> Res.drawable.ticketStatusVoidedIcon
    TicketStatus.HELD -> Res.drawable.ticketStatusHeldIcon
}

/**
 * This is Composable because it reads MaterialTheme.colorScheme. The color therefore follows the
 * current theme, such as a dark scheme, and the function must be called during composition.
 */
@Composable
fun TicketStatus.getColor(): Color = when (this) {
    TicketStatus.OPEN -> MaterialTheme.colorScheme.onSurface
    TicketStatus.PAID -> MaterialTheme.colorScheme.primary
    TicketStatus.CLOSED -> MaterialTheme.colorScheme.onSurfaceVariant
    TicketStatus.VOIDED -> MaterialTheme.colorScheme.error
    TicketStatus.HELD -> MaterialTheme.colorScheme.secondary
}
