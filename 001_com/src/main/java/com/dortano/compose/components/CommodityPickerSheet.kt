/*
 * Shows the commodities in a dialog list, sorted once per composition so the selected category's
 * commodities come first. Each row finds its category's name by scanning categories, and falls
 * back to "--" when no category matches. A tap calls onSelect and then onDismiss, in that order.
 */
package com.dortano.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.change_commodity
import com.dortano.core.model.Category
import com.dortano.core.model.CategoryId
import com.dortano.core.model.Commodity
import org.jetbrains.compose.resources.stringResource

/**
 * Picks a commodity: the commodities of the selected category first, then the others, each under
 * its category's name. Choosing one reports it and closes the picker.
 */
@Composable
fun CommodityPickerSheet(
    categories: List<Category>,
    commodities: List<Commodity>,
    selectedCategoryId: CategoryId?,
    onSelect: (Commodity) -> Unit,
    onDismiss: () -> Unit,
) {
    // sortedBy on a Boolean puts false before true, so a commodity whose categoryId matches comes
    // first, and the sort is stable within each group: [A(cat2), B(cat1), C(cat2)] with cat1
    // selected gives [B, A, C].
    val ordered = commodities.sortedBy { it.categoryId != selectedCategoryId }
    // The confirm slot is empty, so the dialog closes only through Cancel, dismissal or a row tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { CancelButton(onDismiss) },
        title = { Text(stringResource(Res.string.change_commodity)) },
        text = {
            LazyColumn {
                // LazyColumn keys must be unique, so the same commodity id must not appear twice
                // in commodities.
                items(ordered, key = { it.id.toString() }) { commodity ->
                    ListItem(
                        headlineContent = { Text(commodity.name) },
                        supportingContent = { Text(categories.firstOrNull { it.id == commodity.categoryId }?.name ?: "--") },
                        modifier = Modifier.clickable { onSelect(commodity); onDismiss() },
                    )
                    HorizontalDivider()
                }
            }
        },
    )
}
