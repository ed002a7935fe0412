package com.dortano.compose.screens.ticketlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.LocalUpdateReminder
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.status_connected_tooltip
import com.dortano.compose.generated.resources.status_disconnected_tooltip
import com.dortano.compose.generated.resources.status_update_default_tooltip
import com.dortano.compose.generated.resources.status_update_icon
import com.dortano.compose.generated.resources.status_update_ready_tooltip
import androidx.compose.material3.TextButton
import com.dortano.compose.status.ConnectionStatus
import com.dortano.compose.status.iconFor
import com.dortano.compose.status.labelFor
import com.dortano.compose.status.tintFor

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Status monitor button showing the current connection state,
 * with a tooltip and an optional error count badge.
 *
 * @param connectionState Current connection status
 * @param onClick Callback triggered when icon is clicked
 * @param errorCount Number of errors to display as badge
 */
@Composable
fun StatusMonitorIcon(
    connectionState: ConnectionStatus,
    onClick: () -> Unit,
    errorCount: Int
) {
    // Use mapper to get all status-related properties
    val statusText = stringResource(labelFor(connectionState))
    // Only CONNECTED and DISCONNECTED have their own action tooltip; every other state reuses the
    // status text.
    val actionText = when (connectionState) {
        ConnectionStatus.CONNECTED -> stringResource(Res.string.status_connected_tooltip)
        ConnectionStatus.DISCONNECTED -> stringResource(Res.string.status_disconnected_tooltip)
        else -> statusText
    }

    // Screen readers always get the status text, even when the tooltip shows an action hint
    // instead.
    IconButtonWithTooltipAndBadge(
        onClick = onClick,
        count = errorCount,
        resource = iconFor(connectionState),
        tooltipText = actionText,
        contentDescription = statusText,
        modifier = Modifier.padding(8.dp),
        tint = tintFor(connectionState)
    )
}

// ============================================================================
// Private Helper Functions (Shared UI Components)
// ============================================================================

/**
 * Reusable IconButton with TooltipBox and Badge wrapper.
 * Consolidates common pattern used by StatusMonitorIcon and UpdateReminderIcon.
 *
 * @param onClick Callback when icon is clicked
 * @param count Badge count to display (0 = no badge)
 * @param resource Drawable resource for the icon
 * @param tooltipText Tooltip text to show on hover
 * @param contentDescription Accessibility description
 * @param modifier Modifier to apply to the icon
 * @param tint Color of the icon
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun IconButtonWithTooltipAndBadge(
    onClick: () -> Unit,
    count: Int,
    resource: DrawableResource,
    tooltipText: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    tint: Color
) {
    // Remembered so the tooltip's visibility survives recomposition.
    val tooltipState = rememberTooltipState()

    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            TooltipAnchorPosition.Above
        ),
        tooltip = { PlainTooltip { Text(text = tooltipText) } },
        state = tooltipState
    ) {
        // The Box lets the Badge overlay the button; the caller's modifier goes to the Icon only,
        // so its padding sits inside the button.
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            TextButton(onClick = onClick) {
                Icon(
                    painter = painterResource(resource),
                    contentDescription = contentDescription,
                    modifier = modifier,
                    tint = tint
                )
                Text(contentDescription)
            }

            // A badge is drawn only for a positive count, so zero or a negative count shows none.
            // UpdateReminderIcon passes 0 and never shows a badge.
            if (count > 0) {
                // Offsets the badge 10dp down and 8dp in from the top-end corner so it overlaps
                // the icon.
                Badge(
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(start = 0.dp, top = 10.dp, end = 8.dp, bottom = 0.dp)
                ) { Text(text = count.toString()) }
            }
        }
    }
}

/**
 * Update reminder button; shown only while a pending update is available.
 */
@Composable
fun UpdateReminderIcon() {
    // With no app locale provided, the reminder is skipped rather than failing.
    val appLocale = LocalUpdateReminder.current ?: return
    // Nothing is composed until there is a pending update, and collectAsState recomposes when it
    // changes, so the icon appears and disappears with the update state.
    val updateState = appLocale.pendingUpdate().collectAsState().value ?: return

    val tooltipText = stringResource(
        if (updateState.isReady()) Res.string.status_update_ready_tooltip else Res.string.status_update_default_tooltip
    )

    // Keyed on appLocale so the click callback keeps one instance across recompositions and is
    // rebuilt only when the locale object changes.
    val onClick = remember(appLocale) { appLocale::showPendingUpdate }

    // The tooltip text also serves as the content description.
    IconButtonWithTooltipAndBadge(
        onClick = onClick,
        count = 0,
        resource = Res.drawable.status_update_icon,
        tooltipText = tooltipText,
        contentDescription = tooltipText,
        modifier = Modifier.padding(8.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
