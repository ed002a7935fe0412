/*
 * Draws a labelled checkbox row where a tap anywhere on the row, not only on the box, calls
 * onCheckedChange with the negation of checked. The caller owns the state and must pass the new
 * value back in as checked.
 */
package com.dortano.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CheckboxSetting(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true
) {
    Row(
        modifier = modifier.clickable(
            enabled = enabled,
            onClick = { onCheckedChange(!checked) }
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )

        Spacer(modifier = Modifier.width(8.dp))

        // With singleLine off, maxLines is Int.MAX_VALUE, so long labels wrap without a line
        // limit.
        Text(
            text = label,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE
        )
    }
}
