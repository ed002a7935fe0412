/*
 * Shows a chosen value in a read-only outlined text field whose only way to change it is a
 * trailing button that calls onEdit. render passes the label and that button into
 * OutlinedTextField. The button shows an edit icon, whose accessibility text is built from the
 * field label, followed by the edit string.
 */
package com.dortano.compose.screens.shipment

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.editDescription
import com.dortano.compose.generated.resources.editIcon
import com.dortano.compose.generated.resources.edit
import androidx.compose.material3.TextButton
import org.jetbrains.compose.resources.stringResource

/**
 * Read-only text field showing a selected value, with a button to edit it.
 */
object SelectionField {
    @Composable
    fun render(
        label: String,
        value: String?,
        onEdit: () -> Unit,
        modifier: Modifier = Modifier
    ) {
        // A null value is shown as an empty field. onValueChange discards input because the field
        // is read-only, so all changes go through onEdit.
        OutlinedTextField(
            value = value ?: "",
            onValueChange = {},
            modifier = modifier,
            readOnly = true,
            label = { labelContent(label) },
            trailingIcon = { trailingIconButton(onEdit, label) }
        )
    }

    @Composable
    private fun labelContent(label: String) {
        Text(label)
    }

    @Composable
    private fun trailingIconButton(onEdit: () -> Unit, label: String) {
        TextButton(
            onClick = onEdit
        ) {
            supportingTextContent(label)
            Text(stringResource(Res.string.edit))
        }
    }

    @Composable
    private fun supportingTextContent(text: String) {
        // The label fills the description's format argument, so screen readers hear which field
        // this edit button belongs to.
        IconComponent(
            icon = Res.drawable.editIcon,
            contentDescription = stringResource(Res.string.editDescription, text)
        )
    }
}
