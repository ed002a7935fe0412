/*
 * Shows a list of packages in one of two layouts, chosen by how much width is available: a lazy
 * list on narrow screens and a scrollable six-column data table on wide ones. PackageList measures
 * the width and passes the same items, selection callback and padding to the matching private
 * composable. Both layouts call onSelect with the tapped package. The table takes its headers from
 * columnInputs and places scrollbars over itself that follow the table's own scroll state.
 */
package com.dortano.compose.components

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortano.compose.theme.screenPadding
import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.value.MoneyFormatter
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.noCommodity
import com.dortano.core.model.PackageItem
import com.dortano.core.model.TicketKeys
import com.seanproctor.datatable.DataColumn
import com.seanproctor.datatable.TableColumnWidth
import com.seanproctor.datatable.material3.DataTable
import com.seanproctor.datatable.rememberDataTableState
import org.jetbrains.compose.resources.stringResource

@Composable
fun PackageList(
	packages: List<PackageItem>,
	onSelect: (PackageItem) -> Unit,
	modifier: Modifier = Modifier,
	contentPadding: PaddingValues = PaddingValues(horizontal = screenPadding()),
) {
	// BoxWithConstraints gives the width this component is allowed, so the caller's modifier
	// decides the layout. The check is strict: at exactly 600.dp the list is used, and at 601.dp
	// the table is used.
	BoxWithConstraints(modifier = modifier) {
		// Wide screens get the data table, narrow screens the list
		val isTableMode = maxWidth > 600.dp
		when {
			isTableMode -> PackageTable(packages, onSelect, contentPadding)
			else -> PackageColumn(packages, onSelect, contentPadding)
		}
	}
}

@Composable
private fun PackageColumn(
	packages: List<PackageItem>,
	onSelect: (PackageItem) -> Unit,
	contentPadding: PaddingValues,
) {
	// contentPadding pads the scrolled content here, while the table puts the same padding on its
	// outer modifier.
	LazyColumn(contentPadding = contentPadding) {
		// Stable keys keep each row's state tied to its package when the list changes. Compose
		// requires every key to be unique, so keyOf must not return the same key for two packages.
		items(packages, key = { TicketKeys.keyOf(it) }) { pack ->
			ListItem(
				headlineContent = { Text(text = pack.name) },
				modifier = Modifier.clickable { onSelect(pack) },
				overlineContent = { Text(text = DateFormatter.format(pack.date)) },
				supportingContent = { Text(text = pack.commodity ?: stringResource(Res.string.noCommodity)) },
				trailingContent = { Text(text = MoneyFormatter.format(pack.balance)) },
			)
		}
	}
}

@Composable
private fun PackageTable(
	packages: List<PackageItem>,
	onSelect: (PackageItem) -> Unit,
	contentPadding: PaddingValues,
) {
	Box {
		// This one remembered state drives the table and both scrollbars, so the scrollbars follow
		// its vertical and horizontal scroll positions.
		val state = rememberDataTableState()
		DataTable(
			columns = columnInputs,
			modifier = Modifier
				.fillMaxWidth()
				.padding(contentPadding),
			state = state,
		) {
			// Each package becomes one row, added in the order of the list.
			packages.forEach { pack ->
				row {
					// Clicking a row passes that row's package to onSelect, just as tapping a list
					// item does.
					onClick = { onSelect(pack) }
					// Every cell is limited to one line with an ellipsis, so long text cannot wrap
					// and make its row taller.
					cell { Text(pack.name, overflow = TextOverflow.Ellipsis, maxLines = 1) }
					cell { Text(pack.commodity ?: "No commodity", overflow = TextOverflow.Ellipsis, maxLines = 1) }
					cell { Text(DateFormatter.format(pack.date), overflow = TextOverflow.Ellipsis, maxLines = 1) }
					// This cell and the next two line up with the right-aligned Amount, Total and
					// Balance headers. The cell order must match the order in columnInputs.
					cell { Text(MoneyFormatter.format(pack.amount), overflow = TextOverflow.Ellipsis, maxLines = 1) }
					cell { Text(MoneyFormatter.format(pack.total), overflow = TextOverflow.Ellipsis, maxLines = 1) }
					cell { Text(MoneyFormatter.format(pack.balance), overflow = TextOverflow.Ellipsis, maxLines = 1) }
				}
			}
		}
		// Vertical scrollbar on the right edge
		VerticalScrollbar(
			adapter = rememberScrollbarAdapter(state.verticalScrollState),
			style = defaultScrollbarStyle(),
			modifier = Modifier
				.fillMaxHeight()
				.align(Alignment.CenterEnd),
		)
		// Horizontal scrollbar along the bottom edge
		HorizontalScrollbar(
			adapter = rememberScrollbarAdapter(state.horizontalScrollState),
			style = defaultScrollbarStyle(),
			modifier = Modifier
				.fillMaxWidth()
				.align(Alignment.BottomCenter),
		)
	}
}

/**
 * Table headers; the numeric columns are right-aligned and sized to their content.
 */
private val columnInputs: List<DataColumn>
	get() = listOf(
		DataColumn { Text("Name") },
		DataColumn { Text("Commodity") },
		DataColumn { Text("Date") },
		DataColumn(alignment = Alignment.CenterEnd, width = TableColumnWidth.Wrap) { Text("Amount") },
		DataColumn(alignment = Alignment.CenterEnd, width = TableColumnWidth.Wrap) { Text("Total") },
		DataColumn(alignment = Alignment.CenterEnd, width = TableColumnWidth.Wrap) { Text("Balance") },
	)
