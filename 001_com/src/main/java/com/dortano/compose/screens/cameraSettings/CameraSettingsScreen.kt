/*
 * Lets the user choose which camera serves each of three capture purposes (scale, license and
 * vehicle), and offers an entry that opens the camera list. The camera map flow is collected into
 * state and turned into id/name pairs. Those pairs pass down through the scaffold, the preference
 * theme and a spaced column to every item. Each camera preference observes its purpose's stored id
 * through PreferenceManager and saves a new choice in a coroutine tied to the composition. Shown
 * text maps an id to its display name and falls back to the raw id when no camera matches.
 */
package com.dortano.compose.screens.cameraSettings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

import com.dortano.compose.components.IconComponent
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.camera_list_summary
import com.dortano.compose.generated.resources.camera_list_title
import com.dortano.compose.generated.resources.camera_settings
import com.dortano.compose.generated.resources.ic_camera_list
import com.dortano.compose.generated.resources.ic_license_camera
import com.dortano.compose.generated.resources.ic_scale_camera
import com.dortano.compose.generated.resources.ic_vehicle_camera
import com.dortano.compose.generated.resources.license_camera
import com.dortano.compose.generated.resources.scale_camera
import com.dortano.compose.generated.resources.vehicle_camera
import com.dortano.core.model.CameraPurpose
import com.dortano.core.preferences.PreferenceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

import me.zhanghai.compose.preference.ListPreference
import me.zhanghai.compose.preference.Preference
import me.zhanghai.compose.preference.ProvidePreferenceTheme

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun CameraSettingsScreen(
    preferenceManager: PreferenceManager,
    cameras: Flow<Map<String?, String>>,
    navigateToCameraList: () -> Unit,
    navigateBack: () -> Unit,
) {
    // Recomposes on every emission of cameras; until the first one arrives the map is empty, so no
    // camera can be picked yet.
    val preferences = currentPreferences(cameras)
    // Camera id paired with its display name
    val cameraList = preferences.map { (it.key ?: "") to it.value }

    ScreenScaffold(
        title = stringResource(Res.string.camera_settings),
        navigateBack = navigateBack,
    ) {
        CameraSettingsContent(
            cameraList = cameraList,
            preferenceManager = preferenceManager,
            navigateToCameraList = navigateToCameraList,
        )
    }
}

@Composable
private fun CameraPreference(
    cameraList: List<Pair<String, String>>,
    title: String,
    purpose: CameraPurpose,
    preferenceManager: PreferenceManager,
    icon: DrawableResource,
) {
    val scope = rememberCoroutineScope()
    // Before the stored value arrives, or when nothing is stored, the id is empty, so the summary
    // shows an empty name unless a camera has that id.
    val currentCamera = currentValue(purpose, preferenceManager) ?: ""
    // Keyed on scope, manager and purpose, so recompositions reuse one callback and only build a
    // new one when one of these changes.
    val onValueChange = remember(scope, preferenceManager, purpose) {
        savePreference(scope, preferenceManager, purpose)
    }
    // Picking a camera does not change value directly; it only changes once the save has been
    // stored and observe emits the new id.
    ListPreference(
        value = currentCamera,
        onValueChange = onValueChange,
        values = cameraList.map { it.first },
        title = preferenceTitle(title),
        icon = preferenceIcon(icon),
        summary = preferenceSummary(cameraList, currentCamera),
        valueToText = summaryText(cameraList),
    )
}

@Composable
private fun currentPreferences(cameras: Flow<Map<String?, String>>): Map<String?, String> {
    // The initial empty map is what the screen renders until the flow emits.
    return cameras.collectAsState(emptyMap()).value
}

@Composable
private fun currentValue(
    purpose: CameraPurpose,
    preferenceManager: PreferenceManager,
): String? {
    // Starts as null and stays null until the observed flow emits for this purpose's key.
    return preferenceManager.observe(purpose.key).collectAsState(null).value
}

/**
 * Returns a callback rather than saving at once; each call launches its own save in the given
 * scope, which rememberCoroutineScope cancels if the screen leaves composition first.
 */
private fun savePreference(
    scope: CoroutineScope,
    preferenceManager: PreferenceManager,
    purpose: CameraPurpose,
): (String) -> Unit = { value ->
    scope.launch { preferenceManager.save(purpose.key, value) }
}

@Composable
private fun preferenceTitle(title: String): @Composable () -> Unit = {
    Text(text = title)
}

@Composable
private fun preferenceIcon(icon: DrawableResource): @Composable () -> Unit = {
    IconComponent(icon, null)
}

/**
 * Linear search by id, e.g. with [("0", "Back")] an id of "0" shows "Back" and an unknown id "5"
 * shows "5"; one line keeps long names from wrapping.
 */
@Composable
private fun preferenceSummary(cameraList: List<Pair<String, String>>, name: String): (@Composable () -> Unit) = {
    Text(
        text = cameraList.find { it.first == name }?.second ?: name,
        maxLines = 1,
    )
}

// Shows a camera's display name, falling back to its id
@Composable
private fun summaryText(cameraList: List<Pair<String, String>>): (@Composable (String) -> AnnotatedString) = { name ->
    AnnotatedString(cameraList.find { it.first == name }?.second ?: name)
}

@Composable
private fun ColumnScope.CameraSettingsItems(
    cameraList: List<Pair<String, String>>,
    preferenceManager: PreferenceManager,
    navigateToCameraList: () -> Unit,
) {
    // All three preferences share one camera list but read and write separate keys, so the same
    // camera can serve more than one purpose.
    CameraPreference(
        cameraList = cameraList,
        title = stringResource(Res.string.scale_camera),
        purpose = CameraPurpose.ScaleCapture,
        preferenceManager = preferenceManager,
        icon = Res.drawable.ic_scale_camera,
    )
    CameraPreference(
        cameraList = cameraList,
        title = stringResource(Res.string.license_camera),
        purpose = CameraPurpose.LicenseCapture,
        preferenceManager = preferenceManager,
        icon = Res.drawable.ic_license_camera,
    )
    CameraPreference(
        cameraList = cameraList,
        title = stringResource(Res.string.vehicle_camera),
        purpose = CameraPurpose.VehicleCapture,
        preferenceManager = preferenceManager,
        icon = Res.drawable.ic_vehicle_camera,
    )

    // Holds no state of its own; a click only hands control to the caller's navigation.
    Preference(
        title = { Text(text = stringResource(Res.string.camera_list_title)) },
        icon = { IconComponent(Res.drawable.ic_camera_list, null) },
        summary = { Text(text = stringResource(Res.string.camera_list_summary)) },
        onClick = navigateToCameraList,
    )
}

@Composable
private fun CameraSettingsColumn(
    cameraList: List<Pair<String, String>>,
    preferenceManager: PreferenceManager,
    navigateToCameraList: () -> Unit,
) {
    SpacedColumn(
        modifier = Modifier.fillMaxSize(),
    ) {
        CameraSettingsItems(
            cameraList = cameraList,
            preferenceManager = preferenceManager,
            navigateToCameraList = navigateToCameraList,
        )
    }
}

@Composable
private fun ColumnScope.CameraSettingsContent(
    cameraList: List<Pair<String, String>>,
    preferenceManager: PreferenceManager,
    navigateToCameraList: () -> Unit,
) {
    // The library's preference composables take their styling from this theme, so they must stay
    // inside it.
    ProvidePreferenceTheme {
        CameraSettingsColumn(
            cameraList = cameraList,
            preferenceManager = preferenceManager,
            navigateToCameraList = navigateToCameraList,
        )
    }
}
