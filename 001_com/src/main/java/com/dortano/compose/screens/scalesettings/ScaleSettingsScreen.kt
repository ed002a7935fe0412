/*
 * Builds a settings screen where the scale's hostname, port, protocol and, for the ENQ protocol
 * only, motion tolerance are read from and written to PreferenceManager. Each setting collects a
 * flow from the manager into Compose state that starts as null, feeds that value to a preference
 * row, and writes edits back in a coroutine launched from the screen's scope. A parser passed as
 * textToValue turns typed text into the row's value type. Each row's summary shows the stored
 * value, or a hint when nothing is stored.
 */
package com.dortano.compose.screens.scalesettings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.motionToleranceNotSet
import com.dortano.compose.generated.resources.scaleSettingsTitle
import com.dortano.core.model.ScaleProtocol
import com.dortano.core.preferences.PreferenceManager
import kotlinx.coroutines.launch
import me.zhanghai.compose.preference.ListPreference
import me.zhanghai.compose.preference.TextFieldPreference
import me.zhanghai.compose.preference.ProvidePreferenceTheme
import org.jetbrains.compose.resources.stringResource

@Composable
fun ScaleSettingsScreen(
    preferenceManager: PreferenceManager,
    navigateBack: () -> Unit
) {
    val title = stringResource(Res.string.scaleSettingsTitle)
    ScreenScaffold(title, navigateBack) {
        ProvidePreferenceTheme {
            SpacedColumn(Modifier.fillMaxSize()) {
                // The scope is tied to this composition, so the preference writes launched below
                // are cancelled if the screen leaves composition.
                val coroutineScope = rememberCoroutineScope()

                // The state is null until the flow first emits, and null again whenever no
                // hostname is stored.
                val hostnameState = preferenceManager.getString("scale_hostname").collectAsState(null)
                // The text field needs a non-null String, so a missing hostname is edited as an
                // empty string.
                val hostname = hostnameState.unwrap() ?: ""
                TextFieldPreference(
                    value = hostname,
                    onValueChange = { v ->
                        coroutineScope.launch {
                            preferenceManager.putString("scale_hostname", v)
                        }
                    },
                    title = { Text("Scale hostname") },
                    textToValue = ::identity,
                    summary = { HostnameText(hostnameState) },
                )

                val portState = preferenceManager.getInt("scale_port").collectAsState(null)
                // The port stays nullable here, so the field opens blank when no port is stored.
                val port = portState.unwrap()
                TextFieldPreference(
                    value = port,
                    onValueChange = { v ->
                        coroutineScope.launch {
                            if (v != null) {
                                preferenceManager.putInt("scale_port", v)
                            } else {
                                // Removing the key, rather than storing a placeholder, makes
                                // PortText fall back to its hint.
                                preferenceManager.remove("scale_port")
                            }
                        }
                    },
                    title = { Text("Scale port") },
                    textToValue = String::parsePort,
                    summary = { PortText(portState) },
                    textField = { value, onValueChange, onOk ->
                        OutlinedTextField(
                            value = value,
                            onValueChange = onValueChange,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            keyboardActions = KeyboardActions { onOk() },
                            singleLine = true,
                        )
                    }
                )

                val protocolState = preferenceManager.getString("scale_protocol").collectAsState(null)
                // Stored protocol values are enum constant names, which is why the stored value is
                // compared with the literal "ENQ" below.
                val protocols = ScaleProtocol.entries.map { it.name }
                val protocol = protocolState.unwrap()
                ListPreference(
                    value = protocol,
                    onValueChange = { v ->
                        coroutineScope.launch {
                            // A null selection is ignored, so the previously stored protocol is
                            // kept.
                            if (v != null) {
                                preferenceManager.putString("scale_protocol", v)
                            }
                        }
                    },
                    values = protocols,
                    title = { Text("Scale protocol") },
                    summary = { ProtocolText(protocolState) }
                )

                // Motion tolerance is only offered for the ENQ protocol
                if (protocol == "ENQ") {
                    // The tolerance is stored as a string and parsed to a Double for editing. A
                    // stored string that does not parse gives a null field value, while the
                    // summary still shows the raw stored string.
                    val motionToleranceState = preferenceManager.getString("scale_motion_tolerance").collectAsState(null)
                    val motionTolerance = motionToleranceState.unwrap()?.toDoubleOrNull()
                    TextFieldPreference(
                        value = motionTolerance,
                        onValueChange = { v ->
                            coroutineScope.launch {
                                if (v != null) {
                                    preferenceManager.putString("scale_motion_tolerance", v.toString())
                                } else {
                                    preferenceManager.remove("scale_motion_tolerance")
                                }
                            }
                        },
                        title = { Text("Motion tolerance") },
                        textToValue = String::parseMotionTolerance,
                        summary = { MotionToleranceText(motionToleranceState) },
                        textField = { value, onValueChange, onOk ->
                            OutlinedTextField(
                                value = value,
                                onValueChange = onValueChange,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                keyboardActions = KeyboardActions { onOk() },
                                singleLine = true,
                            )
                        }
                    )
                }
            }
        }
    }
}

/**
 * Reading State.value inside a composable makes that composable recompose when the collected flow
 * emits.
 */
private fun <T> State<T>.unwrap() = this.value

private fun String.parsePort() = this.toIntOrNull()

// Negative tolerances are rejected
private fun String.parseMotionTolerance(): Double? = this.toDoubleOrNull()?.takeIf { it >= 0.0 }

/**
 * This is used as textToValue for the hostname, so the typed text is accepted as is, with no
 * validation.
 */
private fun identity(string: String) = string

@Composable
private fun HostnameText(state: State<String?>) = Text(state.unwrap() ?: "Scale hostname or IP address (ex: 192.168.1.50)")

@Composable
private fun PortText(state: State<Int?>) = Text(state.unwrap()?.toString() ?: "Scale port (ex. 10001)")

@Composable
private fun ProtocolText(state: State<String?>) = Text(state.unwrap() ?: "Not set")

@Composable
private fun MotionToleranceText(state: State<String?>) = Text(state.unwrap() ?: stringResource(Res.string.motionToleranceNotSet))
