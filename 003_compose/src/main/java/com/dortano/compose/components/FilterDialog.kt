/*
 * Shows a single-choice dialog in which each string becomes a radio row, the choice is kept in
 * local remembered state, and the OK button reports the chosen index through onSelect.
 */
package com.dortano.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ok
import org.jetbrains.compose.resources.stringResource

@Composable
fun FilterDialog(
    title: String,
    items: List<String>,
    onDismiss: () -> Unit,
    onSelect: (index: Int) -> Unit
) {
    // Starts as null, so OK stays disabled until a row is tapped, and the state resets whenever
    // the dialog leaves composition.
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    // Dismissing by an outside tap or back press calls only onDismiss, never onSelect.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton (
                onClick = { selectedIndex?.let { onSelect(it) } },
                enabled = selectedIndex != null
            ) {
                // OK passes the index to onSelect but does not call onDismiss, so closing after a
                // pick is up to the caller.
                Text(stringResource(Res.string.ok))
            }

        },
        title = { Text(title) },
        text  = {
            SpacedColumn {
                // The index is the position in items, so with items ["All", "Open"] tapping the
                // second row makes OK report 1.
                items.forEachIndexed { index, item ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .padding(horizontal = 8.dp)
                            .clickable { selectedIndex = index },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row and the radio button set the same index, so a tap anywhere on
                        // the 48dp row selects it.
                        RadioButton(
                            selected = (selectedIndex == index),
                            onClick  = { selectedIndex = index }
                        )
                        Text(item)
                    }
                }
            }
        },
    )
}
