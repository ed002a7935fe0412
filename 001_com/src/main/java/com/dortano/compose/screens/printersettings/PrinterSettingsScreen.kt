/*
 * Renders a settings screen where the user assigns a printer to each of three roles, toggles
 * barcode printing and picks a receipt logo, all backed by string or boolean values in the
 * PreferenceManager. Each row collects its preference flow as Compose state, and writes are
 * launched as coroutines on a composition-scoped scope, so the UI only updates once the flow emits
 * the new value. Printer rows merge the live printer list with a "none" entry and a manual-entry
 * sentinel, and a per-row dialog stores a typed address instead. The receipt logo is kept as a
 * Base64 string, which is decoded back into bytes for the preview.
 */
package com.dortano.compose.screens.printersettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import com.dortano.compose.components.DropdownField
import com.dortano.compose.components.IconComponent
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.bol_printer
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.ic_photo_library
import com.dortano.compose.generated.resources.ic_print
import com.dortano.compose.generated.resources.ic_printer
import com.dortano.compose.generated.resources.ic_receipt
import com.dortano.compose.generated.resources.ic_scale
import com.dortano.compose.generated.resources.label_printer
import com.dortano.compose.generated.resources.manual_entry
import com.dortano.compose.generated.resources.no_logo_selected
import com.dortano.compose.generated.resources.none
import com.dortano.compose.generated.resources.print_barcode
import com.dortano.compose.generated.resources.printer_driver
import com.dortano.compose.generated.resources.printer_driver_star
import com.dortano.compose.generated.resources.printer_driver_system
import com.dortano.compose.generated.resources.printer_driver_zebra
import com.dortano.compose.generated.resources.printer_manual_entry_label
import com.dortano.compose.generated.resources.printer_manual_entry_message
import com.dortano.compose.generated.resources.printer_manual_entry_placeholder
import com.dortano.compose.generated.resources.printer_manual_entry_title
import com.dortano.compose.generated.resources.printer_settings
import com.dortano.compose.generated.resources.receipt_logo
import com.dortano.compose.generated.resources.receipt_logo_preview
import com.dortano.compose.generated.resources.remove_logo
import com.dortano.compose.generated.resources.save
import com.dortano.compose.generated.resources.weight_printer
import com.dortano.compose.session.ui.detectKeyActivity
import com.dortano.compose.session.ui.rememberSessionActivityReporter
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.print.model.PrintJob
import com.dortano.core.print.model.PrinterDriver
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.compose.rememberFilePickerLauncher
import io.github.vinceglb.filekit.readBytes
import kotlin.io.encoding.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import me.zhanghai.compose.preference.ListPreference
import me.zhanghai.compose.preference.Preference
import me.zhanghai.compose.preference.ProvidePreferenceTheme
import me.zhanghai.compose.preference.SwitchPreference
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Printer settings screen.
 *
 * Provides printer selection for the printer, label printer and BOL printer,
 * a barcode printing toggle and a receipt logo picker.
 * Values are read from and written to the PreferenceManager.
 *
 * @param preferenceManager Manager for reading and writing preference values
 * @param availablePrinters Flow of available printers
 * @param navigateBack Callback to return to previous screen
 *
 * @see ScreenScaffold
 * @see ListPreference
 * @see SwitchPreference
 * @see Preference
 */
@Composable
fun PrinterSettingsScreen(
    preferenceManager: PreferenceManager,
    availablePrinters: Flow<List<PrintJob>>,
    navigateBack: () -> Unit,
) {
    // Starts as an empty list, so until the flow emits, each printer dropdown offers only "none"
    // and manual entry.
    val printers by availablePrinters.collectAsState(emptyList())
    // Writes launched on this scope are tied to the screen's composition and are cancelled if it
    // leaves composition.
    val scope = rememberCoroutineScope()

    ScreenScaffold(
        title = stringResource(Res.string.printer_settings),
        navigateBack = navigateBack,
    ) {
        // Supplies the theme that the ListPreference, SwitchPreference and Preference rows below
        // read.
        ProvidePreferenceTheme {
            // The three printer rows differ only in preference key, title and icon, and the weight
            // printer is stored under the plain key "printer".
            SpacedColumn(modifier = Modifier.fillMaxSize()) {
                // Weight Printer
                PrinterPreference(
                    printers = printers,
                    title = Res.string.weight_printer,
                    preferenceManager = preferenceManager,
                    key = "printer",
                    icon = Res.drawable.ic_scale,
                )

                // Label Printer
                PrinterPreference(
                    printers = printers,
                    title = Res.string.label_printer,
                    preferenceManager = preferenceManager,
                    key = "label_printer",
                    icon = Res.drawable.ic_printer,
                )

                // BOL Printer
                PrinterPreference(
                    printers = printers,
                    title = Res.string.bol_printer,
                    preferenceManager = preferenceManager,
                    key = "bol_printer",
                    icon = Res.drawable.ic_receipt,
                )

                // The initial null means "not loaded yet" and is shown as off until the stored
                // value arrives.
                val printBarcode by preferenceManager.booleanFlow("print_barcode").collectAsState(null)
                SwitchPreference(
                    value = printBarcode ?: false,
                    onValueChange = { scope.launch { preferenceManager.setBoolean("print_barcode", it) } },
                    title = { Text(stringResource(Res.string.print_barcode)) },
                    icon = { IconComponent(Res.drawable.ic_print, null) },
                )

                // Receipt Logo
                ReceiptLogoPreference(preferenceManager)
            }
        }
    }
}

/**
 * Receipt logo picker with a preview of the stored image and an option to remove it.
 */
@Composable
private fun ReceiptLogoPreference(preferenceManager: PreferenceManager) {
    val scope = rememberCoroutineScope()
    // The value is null until the flow emits, so "no logo selected" can show briefly even when a
    // logo is stored.
    val logo by preferenceManager.stringFlow("receipt_logo").collectAsState(null)
    // A stored empty string is treated the same as no logo.
    val hasLogo = !logo.isNullOrEmpty()

    // The callback gets null when the picker is cancelled, in which case nothing is written and
    // any existing logo stays.
    val launcher = rememberFilePickerLauncher(type = FileKitType.Image) { file ->
        if (file != null) {
            // Reading the file and storing it run in a coroutine so the picker callback does not
            // block on file I/O.
            scope.launch {
                val bytes = file.readBytes()
                val encoded = Base64.encode(bytes)
                preferenceManager.setString("receipt_logo", encoded)
            }
        }
    }

    Preference(
        title = { Text(stringResource(Res.string.receipt_logo)) },
        icon = { IconComponent(Res.drawable.ic_photo_library, null) },
        summary = {
            if (hasLogo) {
                // The logo is stored Base64-encoded; an undecodable value shows no preview
                val DecodedBytes = remember(logo) {
                    // Keyed on the logo string, so decoding runs only when the stored value
                    // changes and not on every recomposition.
                    try {
                        // The non-null assertion holds because this branch runs only when hasLogo
                        // is true; a delegated property cannot be smart-cast.
                        Base64.decode(logo!!)
                    } catch (e: Exception) {
                        null
                    }
                }
                // When decoding fails, the summary stays empty rather than falling back to the "no
                // logo" text.
                if (DecodedBytes != null) {
                    Box(modifier = Modifier.padding(top = 8.dp), contentAlignment = Alignment.CenterStart) {
                        // The raw bytes go straight to the image loader, capped at 100dp tall, and
                        // Fit keeps the logo's aspect ratio.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalPlatformContext.current)
                                .data(DecodedBytes)
                                .build(),
                            contentDescription = stringResource(Res.string.receipt_logo_preview),
                            modifier = Modifier.heightIn(max = 100.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            } else {
                Text(stringResource(Res.string.no_logo_selected))
            }
        },
        onClick = launcher::launch,
    )

    // The remove row exists only while a logo is stored; the main row's click still opens the
    // picker and replaces the logo.
    if (hasLogo) {
        Preference(
            title = { Text(stringResource(Res.string.remove_logo)) },
            onClick = { scope.launch { preferenceManager.remove("receipt_logo") } },
        )
    }
}

/**
 * Printer selection preference displaying a dropdown of available devices.
 */
@Composable
private fun PrinterPreference(
    printers: List<PrintJob>,
    title: StringResource,
    preferenceManager: PreferenceManager,
    key: String,
    icon: DrawableResource,
) {
    val scope = rememberCoroutineScope()
    val savedValue by preferenceManager.stringFlow(key).collectAsState(null)
    // Maps a missing value to "", which is also the value of the "none" entry, so an unset printer
    // and an explicit "none" look the same.
    val saved = savedValue.orEmpty()
    val none = stringResource(Res.string.none)
    val printerEntries =
        listOf("" to none) + printers.mapNotNull { printer ->
            printer.address?.let { printer.id to "${printer.name} ($it)" }
        }
    val printerValues = printerEntries.map(Pair<String, String>::first)
    val selectedLabel = printerEntries.firstOrNull { it.first == saved }?.second
        ?: saved.ifEmpty { none }

    // Sentinel value for the manual-entry option. Choosing it opens the dialog, and it is never
    // written to preferences.
    val manualValue = "__manual__"
    val manualLabel = stringResource(Res.string.manual_entry)
    val entries = printerEntries + (manualValue to manualLabel)
    val values = printerValues + manualValue
    // A manual or no-longer-listed value is not among the list's values, so the selection falls
    // back to "none", while the summary still shows the saved string through selectedLabel.
    val selectedValue = if (printerValues.contains(saved)) saved else ""
    // Each of the three printer rows holds its own dialog flag, so their dialogs open
    // independently.
    var showManual by remember { mutableStateOf(false) }

    // valueToText looks each value up in entries by its first element; every value comes from the
    // same pairs, and with duplicate ids the first label wins.
    ListPreference(
        value = selectedValue,
        onValueChange = { newValue ->
            if (newValue == manualValue) {
                showManual = true
            } else {
                // Choosing "none" stores an empty string instead of removing the key.
                scope.launch { preferenceManager.setString(key, newValue) }
            }
        },
        values = values,
        title = { Text(stringResource(title)) },
        icon = { IconComponent(icon, null) },
        summary = { Text(selectedLabel, maxLines = 1) },
        valueToText = { it -> AnnotatedString(entries.first { entry -> entry.first == it }.second) },
    )

    if (showManual) {
        // Only a non-empty value that is not a listed printer id is treated as an earlier manual
        // entry and passed to PrintJob.fromName to prefill the dialog.
        val existing = if (saved.isNotEmpty() && saved !in printerValues) PrintJob.fromName(saved) else null
        // These remembers live inside the showManual branch, so they are dropped when the dialog
        // closes and recomputed from the saved value each time it reopens.
        var manualName by remember { mutableStateOf(existing?.address ?: "") }
        // Defaults to the Star Micronics driver when there is no earlier manual entry to prefill
        // from.
        var manualDriver by remember { mutableStateOf(existing?.driver ?: PrinterDriver.StarMicronics) }
        // Reports session activity from key presses in the dialog and from each edit of the text
        // field.
        val clickHandler = rememberSessionActivityReporter()
        // Dismissing the dialog by tapping outside it closes it without saving, the same as
        // Cancel.
        AlertDialog(
            onDismissRequest = { showManual = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (manualName.isNotBlank()) {
                            val trimmed = manualName.trim()
                            val job = PrintJob(id = trimmed, address = trimmed, driver = manualDriver)
                            scope.launch { preferenceManager.setString(key, job.id) }
                        }
                        showManual = false
                    },
                ) {
                    Text(stringResource(Res.string.save))
                }
            },
            modifier = Modifier.detectKeyActivity(clickHandler),
            dismissButton = {
                TextButton(
                    onClick = { showManual = false },
                ) {
                    Text(stringResource(Res.string.cancel))
                }
            },
            title = { Text(stringResource(Res.string.printer_manual_entry_title)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The manual-entry picker offers only the Star Micronics and Zebra drivers,
                    // not the System driver.
                    DropdownField(
                        selected = manualDriver,
                        options = listOf(PrinterDriver.StarMicronics, PrinterDriver.Zebra),
                        label = stringResource(Res.string.printer_driver),
                        onSelected = { manualDriver = it },
                        itemLabel = { it.displayLabel() },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(stringResource(Res.string.printer_manual_entry_message))
                    Spacer(modifier = Modifier.height(8.dp))
                    // Each keystroke reports activity before the field's state is updated.
                    OutlinedTextField(
                        value = manualName,
                        onValueChange = {
                            clickHandler.invoke()
                            manualName = it
                        },
                        label = { Text(stringResource(Res.string.printer_manual_entry_label)) },
                        placeholder = { Text(stringResource(Res.string.printer_manual_entry_placeholder)) },
                        singleLine = true,
                    )
                }
            },
        )
    }
}

/** User-facing label for a [PrinterDriver] option in the manual-entry driver picker. */
@Composable
private fun PrinterDriver.displayLabel(): String = when (this) {
    // This is composable because stringResource needs composition, and the when covers all three
    // drivers the screen handles.
    PrinterDriver.StarMicronics -> stringResource(Res.string.printer_driver_star)
    PrinterDriver.Zebra -> stringResource(Res.string.printer_driver_zebra)
    PrinterDriver.System -> stringResource(Res.string.printer_driver_system)
}
