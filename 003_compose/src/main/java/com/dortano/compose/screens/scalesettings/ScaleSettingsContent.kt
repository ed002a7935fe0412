/*
 * Shows scale settings in a column, keeping the port in composition state that is loaded once from
 * the view model's settings and written back on each numeric edit. The load effect fills the
 * state, the port's text is derived from it, and edits go through handleScaleInput, which updates
 * the state and then saves.
 */
package com.dortano.compose.screens.scalesettings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.github.a.a.a
import com.dortano.core.model.ScaleProtocol
import com.dortano.core.navigation.scalesettings.ScaleSettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ScaleSettingsContent(viewModel: ScaleSettingsViewModel) {
    Column(modifier = Modifier.fillMaxSize()) {
        a({ Text("Hostname") }, "scale_hostname", null, null, { Text("Address of the scale") })
        // Starts as null, so the port text is empty until the stored value arrives; remember keeps
        // it across recompositions.
        val scaleState = remember { mutableStateOf<Int?>(null) }
        // Load the stored value once when the content enters the composition
        LaunchedEffect(Unit) { setStateValue(scaleState, viewModel.settings().loadScalePort()) }
        // Tied to the composition, so pending saves are cancelled once this content leaves it.
        val scope = rememberCoroutineScope()
        // Reading the state here makes the content recompose on change; for example, 8080 becomes
        // "8080".
        val currentScale = scaleState.value
        a(
            { Text("Port") },
            currentScale?.toString() ?: "",
            { handleScaleInput(scope, scaleState, viewModel, it) },
            null,
            { Text("Port of the scale") },
            null,
            false,
            false,
            KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        a({ Text("Protocol") }, "scale_protocol", ScaleProtocol.entries.map { it.name to it.name })
    }
}

private fun setStateValue(state: MutableState<Int?>, value: Int?) { state.value = value }

/**
 * For example, "8080" sets the state to 8080 and saves it, while "80a" or "" changes nothing and
 * saves nothing.
 */
private fun handleScaleInput(
    scope: CoroutineScope,
    state: MutableState<Int?>,
    viewModel: ScaleSettingsViewModel,
    input: String,
) {
    // Input that is not a whole number is ignored
    input.toIntOrNull()?.let { value ->
        setStateValue(state, value)
        // The save runs asynchronously after the state is set, so the shown value does not wait
        // for storage.
        scope.launch { viewModel.settings().saveScalePort(value) }
    }
}
