package com.dortano.compose.screens.itemeditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.DropdownField
import com.dortano.compose.components.IconComponent
import com.dortano.compose.components.ScaleReadController
import com.dortano.compose.components.ScaleReadSource
import com.dortano.compose.components.ScaleStatus
import com.dortano.compose.components.EmptyState
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.item_editor_field_label
import com.dortano.compose.generated.resources.item_editor_fourth_icon_description
import com.dortano.compose.generated.resources.item_editor_leading_icon_description
import com.dortano.compose.generated.resources.item_editor_price_label
import com.dortano.compose.generated.resources.item_editor_second_icon_description
import com.dortano.compose.generated.resources.scale
import com.dortano.compose.generated.resources.item_editor_text_label
import com.dortano.compose.generated.resources.read_scale
import androidx.compose.material3.TextButton
import com.dortano.compose.generated.resources.item_move_title
import com.dortano.compose.screens.scale.ScaleViewModel
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.format
import com.dortano.core.common.value.formatWeightInput
import java.awt.FileDialog
import java.math.BigDecimal
import java.awt.Frame
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import dev.zacsweers.metrox.viewmodel.metroViewModel
import org.jetbrains.compose.resources.stringResource

/**
 * Edits one item of a ticket: commodity, gross and tare weight, deduction, contamination, price
 * and note. Each value is saved when its field loses focus, gross and tare can also be read from
 * the scale; the ticket's rules (open ticket, valid ranges) are the view model's. Going back saves the item first;
 * [moveItem] opens the move to another open ticket.
 */
@Composable
fun ItemEditScreen(
    viewModel: ItemEditViewModel,
    navigateBack: () -> Unit,
    moveItem: () -> Unit,
    scaleViewModel: ScaleViewModel = metroViewModel(),
) {
    val item by viewModel.item.collectAsState()
    val editable by viewModel.isEditable.collectAsState()
    val authorized by viewModel.isAuthorized.collectAsState()
    val commodities by viewModel.photos.collectAsState()
    val scope = rememberCoroutineScope()
    val scaleReady by scaleViewModel.scaleReadyState.collectAsState()
    // Gross and tare are read from the scale one at a time; a weight goes to the section whose
    // button started the read.
    val scaleSection = remember { mutableStateOf(ScaleReadSource.GrossSection) }
    val scaleReader = remember(scaleViewModel) {
        ScaleReadController<ScaleReadSource>(
            scope = scope,
            readScale = scaleViewModel::observeScaleEvents,
            isScaleConfigured = { scaleReady },
            activeField = { scaleSection.value },
            onWeight = { field, weight ->
                if (field == ScaleReadSource.GrossSection) viewModel.setGrossWeight(parseWeight(weight))
                else viewModel.setTareWeight(parseWeight(weight))
            },
        )
    }

    ScreenScaffold(
        title = item?.name ?: "",
        navigateBack = { scope.launch { viewModel.save(); navigateBack() } },
        actions = {
            IconButton(onClick = moveItem, enabled = editable) {
                Icon(Icons.Filled.SwapHoriz, contentDescription = stringResource(Res.string.item_move_title))
            }
            IconButton(onClick = viewModel::printItem) { Icon(Icons.Filled.Print, contentDescription = null) }
            IconButton(onClick = { pickFile()?.let { (path, name) -> viewModel.attachFile(path, name) } }, enabled = editable) {
                Icon(Icons.Filled.AttachFile, contentDescription = null)
            }
        },
    ) {
        val current = item ?: return@ScreenScaffold EmptyState()
        SpacedColumn(Modifier.fillMaxWidth(), contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp)) {
            // An item without a commodity shows a blank first entry until one is picked.
            val chosen = commodities.firstOrNull { it.id == current.commodityId }
            DropdownField(
                selected = chosen,
                options = if (chosen == null) listOf(null) + commodities else commodities,
                label = stringResource(Res.string.item_editor_leading_icon_description),
                onSelected = { it?.let(viewModel::setCommodity) },
                enabled = editable,
                itemLabel = { it?.name.orEmpty() },
            )
            ValueField(
                stringResource(Res.string.item_editor_field_label), formatWeightInput(current.grossWeight), editable,
                trailing = { ScaleReadButton(scaleReader, ScaleReadSource.GrossSection, editable) { scaleSection.value = it } },
            ) {
                viewModel.setGrossWeight(parseWeight(it))
            }
            ValueField(
                stringResource(Res.string.item_editor_fourth_icon_description), formatWeightInput(current.tareWeight), editable,
                trailing = { ScaleReadButton(scaleReader, ScaleReadSource.TareSection, editable) { scaleSection.value = it } },
            ) {
                viewModel.setTareWeight(parseWeight(it))
            }
            ValueField("Deduction", formatWeightInput(current.deduction), editable) {
                viewModel.setDeduction(parseWeight(it))
            }
            ValueField("Contamination %", current.contamination?.toString().orEmpty(), editable) {
                viewModel.setContamination(parseNumber(it)?.let(::Percentage))
            }
            ValueField(stringResource(Res.string.item_editor_price_label), current.price?.toString().orEmpty(), editable && authorized) {
                viewModel.setPrice(parseNumber(it)?.let(Price::of))
            }
            Text("Net: " + current.weight.format() + "   " + current.amount.format(current.currency))
            ValueField(stringResource(Res.string.item_editor_text_label), current.notes.orEmpty(), editable, KeyboardType.Text) {
                viewModel.setNote(it.takeIf(String::isNotBlank))
            }
        }
    }
}

/**
 * A text field seeded with [initial] that hands its text to [onCommit] when it loses focus after
 * an edit.
 */
@Composable
private fun ValueField(
    label: String,
    initial: String,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Decimal,
    trailing: (@Composable () -> Unit)? = null,
    onCommit: (String) -> Unit,
) {
    var text by remember(initial) { mutableStateOf(initial) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = trailing,
        // One line, so Tab leaves the field (and commits it) instead of typing a tab.
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused && text != initial) onCommit(text) },
    )
}

/**
 * Reads the scale into [source]'s weight: enabled while a scale is set up and no other read runs,
 * a spinner while this one runs (a click then stops it).
 */
@Composable
private fun ScaleReadButton(
    reader: ScaleReadController<ScaleReadSource>,
    source: ScaleReadSource,
    enabled: Boolean,
    onStart: (ScaleReadSource) -> Unit,
) {
    when (val status = reader.stateFor(source)) {
        is ScaleStatus.Busy -> IconButton(onClick = reader::cancel) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
        else -> TextButton(
            onClick = { onStart(source); reader.start(source, source) },
            enabled = enabled && status == ScaleStatus.Enabled,
        ) {
            IconComponent(Res.drawable.scale, stringResource(Res.string.item_editor_second_icon_description), Modifier.size(24.dp))
            Text(stringResource(Res.string.read_scale))
        }
    }
}

/**
 * Blank text clears the value (null); text that is no number becomes -1, which the view model's
 * range checks report as out of range.
 */
private fun parseNumber(text: String): BigDecimal? =
    if (text.isBlank()) null else text.trim().toBigDecimalOrNull() ?: BigDecimal.ONE.negate()

private fun parseWeight(text: String): Weight? = parseNumber(text)?.let(Weight::of)

/** Asks for a file to attach with the system's file dialog; null when cancelled. */
private fun pickFile(): Pair<Path, String>? {
    val dialog = FileDialog(null as Frame?, "", FileDialog.LOAD)
    dialog.isVisible = true
    dialog.dispose()
    val name = dialog.file ?: return null
    return Path(dialog.directory, name) to name
}
