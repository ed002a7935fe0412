/*
 * Renders a platform settings section with an image-folder picker, a signature-pad choice and an
 * update beta-channel switch. Each control reads its value by collecting a PreferenceStore flow as
 * Compose state, which starts at null until the store emits. Changes are written back through a
 * coroutine scope tied to this composition. Controls show saved values only once the observed flow
 * emits them again, not at the moment of the click.
 */
package com.dortano.compose.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.AnnotatedString
import co.touchlab.kermit.Logger
import com.dortano.compose.util.LocalWindow
import com.dortano.core.preferences.PreferenceStore
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.compose.rememberDirectoryPickerLauncher
import io.github.vinceglb.filekit.path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.zhanghai.compose.preference.ListPreference
import me.zhanghai.compose.preference.Preference
import me.zhanghai.compose.preference.PreferenceCategory
import me.zhanghai.compose.preference.SwitchPreference

@Composable
fun PlatformSettings(preferenceManager: PreferenceStore) {
    PreferenceCategory(PlatformSettingsLambdas.platformCategoryTitle)

    // The initial null makes the summary show an empty string until the store emits a folder path.
    val imageFolderPreferenceState =
        preferenceManager.observeString("image_folder").collectAsState(null)

    val scope = rememberCoroutineScope()

    val launcher = rememberDirectoryPickerLauncher(
        dialogSettings = FileKitDialogSettings(
            title = "Choose image folder",
            parentWindow = LocalWindow.current
        )
    ) {
        // A null result means the picker closed without a choice, so nothing is saved.
        it?.let {
            // The write runs on the IO dispatcher, and the directory's path string is stored as it
            // is.
            scope.launch(Dispatchers.IO) {
                Logger.d { "Directory selected: ${it.path}" }
                preferenceManager.setString("image_folder", it.path)
            }
        }
    }

    Preference(
        title = PlatformSettingsLambdas.imageFolderTitle,
        icon = PlatformSettingsLambdas.imageFolderIcon,
        summary = {
            Text(
                (imageFolderPreferenceState.value) ?: ""
            )
            },
        onClick = { launcher.launch() }
    )

    // Each pair maps a stored key to the label shown to the user; the first pair is the fallback
    // when nothing is saved.
    val signaturePadPairs = listOf(
        "" to "None",
        "wacom" to "Wacom",
        "SignatureGem1X5" to "SignatureGem 1X5",
        "SignatureGemLCD1X5" to "SignatureGem LCD 1X5",
        "SignatureGem4X5" to "SignatureGem 4X5",
        "SignatureGemLCD4X5" to "SignatureGem LCD 4X5",
        "SignatureGemLCD4X3New" to "SignatureGem LCD 4X3",
        )

    // Only the keys go to ListPreference; labels are looked up by key when text is needed.
    val signaturePadOptions: List<String> = signaturePadPairs.map { it.first }
    val signaturePadPreferenceState =
        preferenceManager.observeString("signature_pad").collectAsState(null)

    // The summary and valueToText lookups use first, which throws if a key is missing from
    // signaturePadPairs, so every key the store holds must appear in that list.
    var signaturePadOption: String = signaturePadPreferenceState.value ?: signaturePadOptions.first()

    ListPreference(
        value = signaturePadOption,
        onValueChange = { option: String ->
            scope.launch {
                // This write uses the scope's default dispatcher, unlike the folder write.
                preferenceManager.setString("signature_pad", option)
            }
        },
        values = signaturePadOptions,
        title = PlatformSettingsLambdas.signaturePadTitle,
        icon = PlatformSettingsLambdas.signaturePadIcon,
        summary = {
            Text(signaturePadPairs.first { it.first == signaturePadOption }.second)
        },
        valueToText = { option: String ->
            AnnotatedString(signaturePadPairs.first { it.first == option }.second)
        }
    )

    PreferenceCategory(PlatformSettingsLambdas.updatesCategoryTitle)

    val betaChannelPreferenceState =
        preferenceManager.observeBoolean("update_beta_channel").collectAsState(null)

    // A null value before the first emission shows the switch as off.
    SwitchPreference(
        value = betaChannelPreferenceState.value ?: false,
        onValueChange = { value: Boolean ->
            scope.launch {
                preferenceManager.setBoolean("update_beta_channel", value)
            }
        },
        title = PlatformSettingsLambdas.betaChannelTitle,
        icon = PlatformSettingsLambdas.betaChannelIcon,
        summary = PlatformSettingsLambdas.betaChannelSummary,
    )
}
