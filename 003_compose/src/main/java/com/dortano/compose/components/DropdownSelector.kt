/*
 * Shows a read-only text field with a menu of string items. Tapping the field toggles the menu,
 * and choosing an entry closes it and reports the index through onIndexSelected, which by default
 * maps the index back to the item text for onItemSelected. The open flag is local remembered
 * state, while the shown selection comes only from selectedIndex, so the caller must pass the new
 * index back for the field to change. An optional resource string is drawn below in the error
 * color.
 */
package com.dortano.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Overriding onIndexSelected replaces the default, so onItemSelected is then not called unless the
 * override calls it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownSelector(
    selectedIndex: Int,
    items: List<String>,
    label: String,
    onItemSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    supportingText: StringResource? = null,
    content: @Composable ColumnScope.() -> Unit = {},
    onIndexSelected: (Int) -> Unit = { onItemSelected(items[it]) },
) {
    // This flag is not reset when enabled turns false, but the expanded and enabled checks below
    // keep the menu closed while disabled.
    var expanded by remember { mutableStateOf(false) }
    // A negative index falls back to the first item.
    val selectedItem = when {
        // An empty list shows an empty field, and the menu has no item rows.
        items.isEmpty() -> ""
        selectedIndex < 0 -> items.first()
        else -> items[selectedIndex]
    }

    Column(modifier = modifier) {
        ExposedDropdownMenuBox(
            expanded = expanded && enabled,
            onExpandedChange = { if (enabled) expanded = it },
        ) {
            // Typing is blocked by readOnly, so the value change callback can ignore input; the
            // field only serves as the anchor that opens the menu.
            TextField(
                value = selectedItem,
                onValueChange = { },
                readOnly = true,
                enabled = enabled,
                label = { Text(label) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                colors = ExposedDropdownMenuDefaults.textFieldColors(),
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
            )
            ExposedDropdownMenu(
                expanded = expanded && enabled,
                onDismissRequest = { expanded = false },
            ) {
                items.forEachIndexed { index, it ->
                    // Callers receive the item text, or through onIndexSelected its index, which
                    // tells duplicate entries apart.
                    DropdownMenuItem(
                        text = { Text(it) },
                        onClick = {
                            expanded = false
                            onIndexSelected(index)
                        }
                    )
                }
                // Extra caller content is placed after the item rows, inside the same menu.
                content()
            }
        }
        // A null resource draws nothing here.
        supportingText?.let {
            Text(
                text = stringResource(it),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.background(MaterialTheme.colorScheme.background)
            )
        }
    }
}
