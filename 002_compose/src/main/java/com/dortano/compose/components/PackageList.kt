/*
 * Shows shipment packages in one of two layouts, picked from the width the caller gives: a data
 * table with one row per package, or list rows with a totals row after them. packageItems puts the
 * same content into a caller's LazyColumn, either as a single table item or as separate rows. Both
 * layouts get their totals from groupTotals, format weights with toUnitString and, when asked,
 * take row colors from statusColor. The table keeps only its own remembered scroll state and
 * measured height.
 */
package com.dortano.compose.components

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commodityHeader
import com.dortano.compose.generated.resources.dateHeader
import com.dortano.compose.generated.resources.grossHeader
import com.dortano.compose.generated.resources.grossLabel
import com.dortano.compose.generated.resources.nameHeader
import com.dortano.compose.generated.resources.netHeader
import com.dortano.compose.generated.resources.netLabel
import com.dortano.compose.generated.resources.noCommodity
import com.dortano.compose.generated.resources.package_total_line
import com.dortano.compose.generated.resources.statusHeader
import com.dortano.compose.generated.resources.tareHeader
import com.dortano.compose.generated.resources.tareLabel
import com.dortano.compose.generated.resources.totalHeader
import com.dortano.compose.generated.resources.totalTitle
import com.dortano.compose.generated.resources.unitString
import com.dortano.compose.theme.StatusPalette
import com.dortano.compose.theme.screenPadding
import com.dortano.compose.theme.statusPalette
import com.dortano.compose.util.scrollbarStyle
import com.dortano.core.common.util.FormatStyle
import com.dortano.core.common.util.DateFormatter.format
import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.formatMoney
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.weight.UnitOfMeasure
import com.seanproctor.datatable.DataColumn
import com.seanproctor.datatable.TableColumnWidth
import com.seanproctor.datatable.material3.DataTable
import com.seanproctor.datatable.rememberDataTableState
import org.jetbrains.compose.resources.stringResource

/**
 * Shared package list view for showing [ShipmentPackage]s.
 *
 * When the available width is above [breakpoint], packages are rendered
 * using a tabular layout with additional column data. Otherwise the
 * layout switches to a vertical list.
 */
val breakpoint = 700.dp

@Composable
fun PackageList(
  packages: List<ShipmentPackage>,
  onClick: (ShipmentPackage) -> Unit,
  modifier: Modifier = Modifier,
  contentPaddingValues: PaddingValues = PaddingValues(horizontal = screenPadding()),
  /**
   * Colors rows by their [ShipmentPackage] status when `true`.
   */
  useColors: Boolean = false,
  /**
   * Shows additional status information when `true`.
   */
  showStatus: Boolean = true
) {
  BoxWithConstraints(modifier) {
    // The test is strictly greater, so a width of exactly 700.dp still gets the list layout. A
    // width of 701.dp gets the table.
    if (maxWidth > breakpoint) {
      PackageTable(packages, onClick, contentPaddingValues, useColors, showStatus)
    } else {
      // Horizontal padding is already set here through contentPadding, so packageItems gets 0.dp
      // and must not add it a second time.
      LazyColumn(contentPadding = contentPaddingValues) {
        packageItems(
          packages, onClick, wrapInItem = false, 0.dp, useColors, showStatus
        )
      }
    }
  }
}

/**
 * Adds package content to a caller's lazy list. With wrapInItem set, the whole table becomes one
 * item, and padding turns into its horizontal content padding. Otherwise each package becomes its
 * own item, followed by one totals item. In both cases padding is only horizontal.
 */
internal fun LazyListScope.packageItems(
  packages: List<ShipmentPackage>,
  onClick: (ShipmentPackage) -> Unit,
  wrapInItem: Boolean,
  padding: Dp,
  useColors: Boolean = false,
  showStatus: Boolean = true
) {
  if (wrapInItem) {
    item {
      PackageTable(
        packages,
        onClick,
        PaddingValues(horizontal = padding),
        useColors,
        showStatus
      )
    }
  } else {
    // Items are keyed by package key, and Compose lazy lists need those keys to be unique, so two
    // packages with the same key fail here. Every item has the same null content type.
    items(
      packages.count(),
      key = { index -> packages[index].key },
      contentType = { null }
    ) { index ->
      PackageRow(
        packages[index],
        onClick,
        useColors,
        showStatus,
        Modifier.padding(horizontal = padding)
      )
    }

    // The totals item is always added, even for an empty list, where groupTotals gives one zero
    // reading with no unit.
    item {
      PackageTotalRow(packages, Modifier.padding(horizontal = padding))
    }
  }
}

@Composable
private fun PackageRow(
  record: ShipmentPackage,
  onClick: (ShipmentPackage) -> Unit,
  useColors: Boolean,
  showStatus: Boolean,
  modifier: Modifier = Modifier
) {
  // Rows get a status color only when useColors is set. Otherwise Color.Unspecified is passed as
  // the container color.
  val color = if (useColors) record.status.statusColor(MaterialTheme.statusPalette) else Color.Unspecified
  ListItem(
    headlineContent = { Text(record.name) },
    overlineContent = { Text(format(record.createdAt)) },
    supportingContent = {
      Text(
        if (showStatus) "${record.commodityName ?: stringResource(Res.string.noCommodity)} - ${record.status}" else record.commodityName ?: stringResource(Res.string.noCommodity)
      )
    },
    trailingContent = {
      with(record) {
        // The trailing text shows only the net weight, labelled and formatted in the package's own
        // unit. Gross and tare appear only in the table layout.
        Text(
          stringResource(
            Res.string.package_total_line,
            stringResource(Res.string.netLabel),
            net.toUnitString(unitOfMeasure = unitOfMeasure)
          )
        )
      }
    },
    colors = ListItemDefaults.colors(containerColor = color),
    modifier = modifier.clickable { onClick(record) }
  )
}

@Composable
private fun PackageTotalRow(
  packages: List<ShipmentPackage>,
  modifier: Modifier = Modifier
) {
  // The supporting content has one FlowRow per unit group, so mixed units show as separate lines
  // of totals. Each value is kept to one line, and FlowRow wraps the values when the row is
  // narrow.
  ListItem(
    headlineContent = { Text(stringResource(Res.string.totalTitle)) },
    supportingContent = {
      Column {
        groupTotals(packages)
          .forEach { reading ->
            FlowRow(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.SpaceEvenly
            ) {
              listOf(
                Res.string.grossLabel to reading.gross,
                Res.string.tareLabel to reading.tare,
                Res.string.netLabel to reading.netWeight
              ).forEach {
                Text(
                  stringResource(
                    Res.string.package_total_line,
                    stringResource(it.first), it.second.toUnitString(reading.unit)
                  ),
                  maxLines = 1
                )
              }
            }
          }
      }
    },
    modifier = modifier
  )
}

// Sums the package weights per unit of measure; an empty list yields a single zero total.
private fun groupTotals(packages: List<ShipmentPackage>): List<WeightReading> =
  packages.groupBy { it.unitOfMeasure }.map {
    // Gross and tare are summed separately, and a null weight counts as zero. For example, two
    // packages in the same unit with gross 10 and null give a gross total of 10.
    WeightReading(
      it.key,
      it.value.fold(Weight.zero()) { total, pkg ->
        total + (pkg.gross ?: Weight.zero())
      },
      it.value.fold(Weight.zero()) { total, pkg ->
        total + (pkg.tare ?: Weight.zero())
      }
    )
  }
    .ifEmpty { listOf(WeightReading(null, Weight.zero(), Weight.zero())) }

/**
 * Formats a weight that may be null. With no unit it gives just the formatMoney number. With a
 * unit, the unitString resource joins that number with the unit's abbreviation. It is composable
 * because it reads string resources.
 */
@Composable
private fun Weight?.toUnitString(
  unitOfMeasure: UnitOfMeasure?
): String = if (unitOfMeasure == null)
  formatMoney()
else
  stringResource(Res.string.unitString, formatMoney(), unitOfMeasure.abbreviation)

@Composable
private fun PackageTable(
  packages: List<ShipmentPackage>,
  onClick: (ShipmentPackage) -> Unit,
  contentPaddingValues: PaddingValues,
  useColors: Boolean,
  showStatus: Boolean,
) {
  // Holds the box height in pixels as reported by onSizeChanged. It is 0 until the first measure,
  // and it sets the vertical scrollbar's height. For example, 600 px at density 2 gives a 300.dp
  // scrollbar.
  var parentHeight by remember { mutableIntStateOf(0) }
  Box(modifier = Modifier.onSizeChanged { parentHeight = it.height }, contentAlignment = Alignment.TopStart) {
    val tableState = rememberDataTableState()
    val colors = MaterialTheme.statusPalette
    DataTable(
      columns = buildList {
        add(DataColumn { Text(stringResource(Res.string.nameHeader)) })
        add(DataColumn { Text(stringResource(Res.string.commodityHeader)) })
        add(DataColumn { Text(stringResource(Res.string.dateHeader)) })
        if (showStatus)
          add(DataColumn { Text(stringResource(Res.string.statusHeader)) })
        // The three weight columns are aligned to the end and sized to fit their content, so
        // numbers line up on the right.
        add(DataColumn(Alignment.CenterEnd, TableColumnWidth.Wrap) { Text(stringResource(Res.string.grossHeader)) })
        add(DataColumn(Alignment.CenterEnd, TableColumnWidth.Wrap) { Text(stringResource(Res.string.tareHeader)) })
        add(DataColumn(Alignment.CenterEnd, TableColumnWidth.Wrap) { Text(stringResource(Res.string.netHeader)) })
      },
      modifier = Modifier.fillMaxWidth().padding(contentPaddingValues),
      state = tableState,
      content = {
        packages.forEach { record ->
          row {
            /**
             * The explicit receiver sets the row's own click handler, not the parameter that has
             * the same name. The handler passes this row's package to the caller.
             */
            this.onClick = { onClick(record) }
            /**
             * When useColors is false, backgroundColor is left alone and the row keeps the table's
             * default look.
             */
            if (useColors) {
              // Row color follows the package status
              backgroundColor = record.status.statusColor(colors)
            }
            cell { Text(record.name, overflow = TextOverflow.Ellipsis, maxLines = 1) }
            cell { Text(record.commodityName ?: stringResource(Res.string.noCommodity), overflow = TextOverflow.Ellipsis, maxLines = 1) }
            cell { Text(format(record.createdAt, FormatStyle.SHORT), overflow = TextOverflow.Ellipsis, maxLines = 1) }
            if (showStatus)
              cell { Text(record.status.toString(), overflow = TextOverflow.Ellipsis, maxLines = 1) }
            cell { Text(record.gross.toUnitString(record.unitOfMeasure), overflow = TextOverflow.Ellipsis, maxLines = 1) }
            cell { Text(record.tare.toUnitString(record.unitOfMeasure), overflow = TextOverflow.Ellipsis, maxLines = 1) }
            cell { Text(record.net.toUnitString(record.unitOfMeasure), overflow = TextOverflow.Ellipsis, maxLines = 1) }
          }
        }
        groupTotals(packages).forEach { reading ->
          row {
            // There is one footer row for each unit group from groupTotals. With packages in two
            // units, the table ends with two total rows.
            isFooter = true
            cell { Text(stringResource(Res.string.totalHeader)) }
            // These empty cells fill the name, commodity, date and (when shown) status columns, so
            // the totals fall under the gross, tare and net headers.
            cell {}
            cell {}
            if (showStatus)
              cell {}

            // The order gross, tare, net matches the last three columns, and every value is
            // formatted in the unit of its group.
            listOf(reading.gross, reading.tare, reading.netWeight).forEach {
              cell { Text(it.toUnitString(reading.unit), overflow = TextOverflow.Ellipsis, maxLines = 1) }
            }
          }
        }
      }
    )
    // This scrollbar is tied to the table's vertical scroll state and placed at the right edge.
    // Its height follows the measured box height, turned into dp with the current density.
    VerticalScrollbar(
      adapter = rememberScrollbarAdapter(tableState.verticalScrollState),
      style = scrollbarStyle(),
      modifier = Modifier.align(Alignment.CenterEnd).height(with(LocalDensity.current) { parentHeight.toDp() })
    )
    // The horizontal scrollbar follows the table's horizontal scroll state and runs along the
    // bottom edge at full width.
    HorizontalScrollbar(
      adapter = rememberScrollbarAdapter(tableState.horizontalScrollState),
      style = scrollbarStyle(),
      modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter)
    )
  }
}

/**
 * Maps a status to a row background. DRAFT and UNASSIGNED get Color.Unspecified, and the other
 * statuses take their color from the palette. The when has no else branch, so a new PackageStatus
 * value needs its own case here.
 */
private fun PackageStatus.statusColor(colors: StatusPalette) = when (this) {
  PackageStatus.DRAFT -> Color.Unspecified
  PackageStatus.UNASSIGNED -> Color.Unspecified
  PackageStatus.ASSIGNED -> colors.assigned
  PackageStatus.IN_TRANSIT -> colors.inTransit
  PackageStatus.DELIVERED -> colors.delivered
  PackageStatus.LOST -> colors.lost
}
