/*
 * Provides three screens backed by one StatusViewModel. The overview shows a connection row and
 * the counts of pending and failed changes, and the two list screens share ChangeListScreen. Each
 * screen collects the view model's StateFlows, so rows redraw when those flows emit. A listed
 * change shows its creation time, table and row id, operation and any error. The retry button
 * appears only when the list has entries.
 */
package com.dortano.compose.screens.status

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.connection_status
import com.dortano.compose.generated.resources.failed_changes
import com.dortano.compose.generated.resources.no_failed_changes
import com.dortano.compose.generated.resources.no_pending_changes
import com.dortano.compose.generated.resources.pending_changes
import com.dortano.compose.generated.resources.retry
import com.dortano.compose.status.iconFor
import com.dortano.compose.status.labelFor
import com.dortano.compose.status.tintFor
import com.dortano.core.data.local.PendingChangeEntity
import kotlin.time.Instant
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The connection status, and how many changes wait for the upload or failed it; a row opens
 * their list.
 */
@Composable
fun StatusScreen(
    viewModel: StatusViewModel,
    viewPendingChanges: () -> Unit,
    viewFailedChanges: () -> Unit,
    navigateBack: () -> Unit,
) {
    // collectAsState subscribes while the screen is composed and starts from the StateFlow's
    // current value, so no loading state is needed.
    val status by viewModel.connectionStatus.collectAsState()
    val pending by viewModel.pendingChanges.collectAsState()
    val failed by viewModel.failedChanges.collectAsState()
    ScreenScaffold(title = stringResource(Res.string.connection_status), navigateBack = navigateBack) {
        // The label, icon and tint all derive from the same status value, so they always agree.
        ListItem(
            headlineContent = { Text(stringResource(labelFor(status))) },
            leadingContent = { Icon(painterResource(iconFor(status)), contentDescription = null, tint = tintFor(status)) },
        )
        // The count is the size of the whole pending list; tapping the row opens that list.
        ListItem(
            headlineContent = { Text(stringResource(Res.string.pending_changes)) },
            trailingContent = { Text(pending.size.toString()) },
            modifier = Modifier.clickable(onClick = viewPendingChanges),
        )
        ListItem(
            headlineContent = { Text(stringResource(Res.string.failed_changes)) },
            trailingContent = { Text(failed.size.toString()) },
            modifier = Modifier.clickable(onClick = viewFailedChanges),
        )
    }
}

/** The changes waiting for the upload, oldest first; the action button tries the upload now. */
@Composable
fun PendingChangesScreen(viewModel: StatusViewModel, navigateBack: () -> Unit) {
    val changes by viewModel.pendingChanges.collectAsState()
    // Passes the view model's retry function to the shared list screen.
    ChangeListScreen(Res.string.pending_changes, Res.string.no_pending_changes, changes, viewModel::retry, navigateBack)
}

/** The waiting changes whose last upload failed, with the backend's answer. */
@Composable
fun FailedChangesScreen(viewModel: StatusViewModel, navigateBack: () -> Unit) {
    val changes by viewModel.failedChanges.collectAsState()
    // The failed list uses the same retry as the pending list, so both start the same upload.
    ChangeListScreen(Res.string.failed_changes, Res.string.no_failed_changes, changes, viewModel::retry, navigateBack)
}

/**
 * Lays out a change list under a title. When the list is empty it shows the empty message as a
 * row, and otherwise adds a retry button below the list.
 */
@Composable
private fun ChangeListScreen(
    title: StringResource,
    empty: StringResource,
    changes: List<PendingChangeEntity>,
    retry: () -> Unit,
    navigateBack: () -> Unit,
) {
    ScreenScaffold(title = stringResource(title), navigateBack = navigateBack) {
        // weight(1f) gives the list the height that is left, which keeps the retry button below it
        // on screen.
        LazyColumn(Modifier.weight(1f)) {
            if (changes.isEmpty()) {
                // The empty message is a list item, so it scrolls and lays out like the change
                // rows.
                item { ListItem(headlineContent = { Text(stringResource(empty)) }) }
            }
            // Keying rows by change id keeps each row tied to its change when entries are added or
            // removed.
            items(items = changes, key = { it.id }) { change ->
                ListItem(
                    overlineContent = { Text(Instant.fromEpochMilliseconds(change.created_at).toString()) },
                    headlineContent = { Text("${change.table_name} ${change.row_id}", maxLines = 1) },
                    supportingContent = change.error?.let { error ->
                        { Text(error, color = MaterialTheme.colorScheme.error, maxLines = 3) }
                    },
                    trailingContent = { Text(change.operation) },
                )
            }
        }
        // The retry button is hidden when there is nothing to upload.
        if (changes.isNotEmpty()) {
            ActionButton({ Text(stringResource(Res.string.retry)) }, retry)
        }
    }
}
