package com.dortano.compose.screens.packageeditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.CancelButton
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.delete
import com.dortano.compose.generated.resources.net_weight
import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.format
import com.dortano.core.model.PackageType
import com.dortano.core.model.weight.UnitOfMeasure
import org.jetbrains.compose.resources.stringResource

@Composable
private fun netWeightRow(weight: Long, measure: UnitOfMeasure) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                text = stringResource(Res.string.net_weight),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The weight is shown as given, with no conversion between units. Only the
            // abbreviation is appended after a space.
            Text(
                text = Weight(weight).format() + " " + measure.abbreviation,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }
}

@Composable
private fun deleteConfirmButton(onConfirm: () -> Unit) {
    // This button only calls onConfirm. Closing any dialog is left to the caller.
    TextButton(onClick = onConfirm) {
        Text(text = stringResource(Res.string.delete), color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun deleteDismissButton(onDismiss: () -> Unit) {
    CancelButton(onDismiss)
}

// Selecting the already selected type clears the selection.
private fun selectPackageType(
    onSelect: (PackageType?) -> Unit,
    selected: PackageType?,
    item: PackageType
) {
    // Passing null means no type is chosen, so onSelect must accept a cleared selection.
    onSelect(if (selected == item) null else item)
}

@Composable
private fun SingleChoiceSegmentedButtonRowScope.packageTypeButtons(
    selected: PackageType?,
    onSelect: (PackageType?) -> Unit
) {
    // Buttons follow the declaration order of PackageType.entries, and itemShape gets each index
    // plus the total so only the outer buttons get rounded ends. The click lambda is remembered
    // with onSelect, selected and item as keys. Because selected is a key, the lambda is rebuilt
    // whenever the selection changes. Without it, a click would compare against an old selection
    // and the toggle would misfire.
    PackageType.entries.forEachIndexed { index, item ->
        SegmentedButton(
            selected = selected == item,
            onClick = remember(onSelect, selected, item) { { selectPackageType(onSelect, selected, item) } },
            shape = SegmentedButtonDefaults.itemShape(index, PackageType.entries.size),
            label = { Text(text = stringResource(packageTypeLabel(item)), maxLines = 1) }
        )
    }
}
