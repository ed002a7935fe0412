/*
 * Shows the list of price variables and its add, edit and delete dialogs, driven by state flows in
 * PriceVariablesViewModel. The screen collects four flows: the list, the form being edited, a
 * saving flag and the deletion state. It recomposes whenever any of them changes. Every tap is
 * passed to a view-model method, and each dialog appears only while its state is non-null. Add,
 * edit and delete controls appear only when canSetPrice is true, and PriceVariableRow draws one
 * list entry.
 */
package com.dortano.compose.screens.pricevariables

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.CancelButton
import com.dortano.compose.components.ConfirmButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.price_variable_delete_message
import com.dortano.compose.generated.resources.price_variable_delete_title
import com.dortano.compose.generated.resources.price_variable_in_use_message
import com.dortano.compose.generated.resources.price_variable_in_use_title
import com.dortano.compose.generated.resources.price_variable_updated
import com.dortano.compose.generated.resources.price_variable_usage_item
import com.dortano.compose.generated.resources.price_variables_empty
import com.dortano.compose.generated.resources.price_variables_title
import com.dortano.compose.generated.resources.unnamed
import com.dortano.core.common.util.DateFormatter.format as formatDateTime
import com.dortano.core.model.price.PriceVariable
import org.jetbrains.compose.resources.stringResource

@Composable
fun PriceVariablesScreen(
    viewModel: PriceVariablesViewModel,
    navigateBack: () -> Unit
) {
    // collectAsState with no initial value needs a StateFlow, so each of these reads the flow's
    // current value at once and keeps the screen in step with later emissions.
    val priceVariables by viewModel.priceVariables.collectAsState()
    val editor by viewModel.editor.collectAsState()
    val saving by viewModel.saving.collectAsState()
    val deletion by viewModel.deletion.collectAsState()

    ScreenScaffold(
        title = stringResource(Res.string.price_variables_title),
        navigateBack = navigateBack
    ) {
        // An empty list shows a message instead of the list. Both branches use weight(1f) so the
        // content fills the remaining height and the add button stays below it.
        if (priceVariables.isEmpty()) {
            Text(
                text = stringResource(Res.string.price_variables_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(24.dp),
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Items are keyed by name, so names must be unique within the list, because
                // LazyColumn rejects duplicate keys. The key also lets a row keep its identity
                // when the list is reordered.
                items(
                    items = priceVariables,
                    key = { it.name }
                ) { variable ->
                    PriceVariableRow(
                        variable = variable,
                        canEdit = viewModel.canSetPrice,
                        onEdit = { viewModel.editVariable(variable) },
                        onDelete = { viewModel.requestDelete(variable) }
                    )
                    // A divider follows every row, including the last one.
                    HorizontalDivider()
                }
            }
        }

        // The add button exists only for users who may set prices; tapping it calls
        // startNewVariable.
        if (viewModel.canSetPrice) {
            ActionButton(
                label = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = { viewModel.startNewVariable() }
            )
        }
    }

    // The edit dialog is shown while editor holds a form. It receives the names of all listed
    // variables. Saving and dismissing go back to the view model, which decides when editor
    // becomes null again.
    editor?.let { form ->
        PriceVariableEditDialog(
            form = form,
            existingNames = priceVariables.map { it.name },
            isSaving = saving,
            onSave = viewModel::saveVariable,
            onDismiss = viewModel::cancelEdit
        )
    }

    // deletion is copied into a local val because a delegated property cannot be smart-cast; the
    // copy lets each branch read dialog.variable and dialog.uses.
    when (val dialog = deletion) {
        is VariableRemovalState.Confirm -> AlertDialog(
            onDismissRequest = viewModel::dismissDelete,
            confirmButton = {
                ConfirmButton(onClick = viewModel::confirmDelete)
            },
            dismissButton = {
                CancelButton(onClick = viewModel::dismissDelete)
            },
            title = {
                Text(
                    stringResource(
                        Res.string.price_variable_delete_title,
                        dialog.variable.name
                    )
                )
            },
            text = {
                Text(stringResource(Res.string.price_variable_delete_message))
            }
        )

        is VariableRemovalState.InUse -> AlertDialog(
            onDismissRequest = viewModel::dismissDelete,
            confirmButton = {
                ConfirmButton(onClick = viewModel::dismissDelete)
            },
            title = {
                Text(
                    stringResource(
                        Res.string.price_variable_in_use_title,
                        dialog.variable.name
                    )
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The in-use dialog only informs the user. Its single button calls
                    // dismissDelete, so no deletion can be confirmed from it.
                    Text(stringResource(Res.string.price_variable_in_use_message))
                    // The fallback label is resolved once, outside the loop, and used for every
                    // usage whose detail is blank. For example, a detail of "  " is shown as the
                    // unnamed text.
                    val unnamed = stringResource(Res.string.unnamed)
                    dialog.uses.forEach { item ->
                        Text(
                            text = stringResource(
                                Res.string.price_variable_usage_item,
                                item.label,
                                item.detail.ifBlank { unnamed },
                                item.extra
                            ),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        )

        // With no deletion in progress, no dialog is drawn.
        null -> Unit
    }
}

@Composable
private fun PriceVariableRow(
    variable: PriceVariable,
    canEdit: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // The whole row is clickable only when editing is allowed. In that case, tapping the row and
    // tapping the edit icon both call onEdit.
    ListItem(
        headlineContent = { Text(variable.name) },
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = canEdit, onClick = onEdit),
        supportingContent = {
            Column {
                // A blank description is left out entirely, so the row shows only the update time.
                if (variable.description.isNotBlank()) {
                    Text(variable.description)
                }
                // The last-update time is formatted with DateFormatter.format before it goes into
                // the localized string.
                Text(
                    text = stringResource(
                        Res.string.price_variable_updated,
                        formatDateTime(variable.updatedAt)
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The value is shown with its plain toString, without number or currency
                // formatting.
                Text(
                    text = variable.value.toString(),
                    style = MaterialTheme.typography.titleMedium
                )
                // The edit and delete icons are shown only when editing is allowed, so read-only
                // users see just the value.
                if (canEdit) {
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Default.Edit, contentDescription = null)
                    }
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            }
        }
    )
}
