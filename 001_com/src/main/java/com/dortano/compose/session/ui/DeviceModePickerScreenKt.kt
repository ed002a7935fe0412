/*
 * Lets the user pick one device mode from a radio list and passes the pick to the given
 * SessionManager2 with setDeviceMode. The pick lives only in remembered Compose state: each row
 * and its radio button write it through selectMode, and it decides which radio shows as selected
 * and whether Continue is enabled. Nothing reaches the store until confirmSelection runs, which
 * makes the call in a coroutine tied to this composable.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.session.DeviceMode
import com.dortano.compose.session.SessionManager2
import kotlinx.coroutines.launch

@Composable
fun DeviceModePickerScreen(
    deviceSettingsStore: SessionManager2,
    modifier: Modifier = Modifier
) {
    // This scope is cancelled when the screen leaves composition, so a setDeviceMode call that is
    // still running at that point is cancelled with it.
    val scope = rememberCoroutineScope()
    // Null means no choice yet, which keeps Continue disabled. The value survives recomposition
    // but not removal of the composable from composition.
    var selectedMode by remember { mutableStateOf<DeviceMode?>(null) }

    fun selectMode(mode: DeviceMode) { selectedMode = mode }

    // Both the early return and the disabled button prevent a null mode from being sent. Tapping
    // the same row twice only sets the same value again.
    fun confirmSelection() {
        val selected = selectedMode ?: return
        // Sending the mode from the click handler, not during composition, means it happens once
        // per press and not on every recomposition.
        scope.launch {
            deviceSettingsStore.setDeviceMode(selected)
        }
    }

    Surface(
        modifier = modifier.fillMaxSize()
    ) {
        // The safeDrawing insets keep the content clear of system bars and cutouts. The TopStart
        // alignment is overridden for the child, which sets its own Center alignment.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.TopStart
        ) {
            SpacedColumn(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 480dp cap keeps rows from stretching on wide screens, and spacedBy puts 16dp
                // between the heading, each mode row and the button.
                Column(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Heading
                    Text(
                        text = "How will this device be used?",
                        style = MaterialTheme.typography.headlineSmall
                    )

                    // Mode cards
                    DeviceMode.entries.forEach { mode ->
                        fun isSelected() = selectedMode == mode

                        // The row and its radio button share this call, so a tap on either one
                        // selects the same mode.
                        fun selectThisMode() = selectMode(mode)

                        // The selectable modifier makes the whole row one tap target and marks it
                        // as selected for accessibility.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = isSelected(),
                                    onClick = { selectThisMode() }
                                )
                                .padding(8.dp)
                        ) {
                            RadioButton(
                                selected = isSelected(),
                                onClick = { selectThisMode() }
                            )

                            // The gap is a fraction of the width left in the Row, so it grows with
                            // the screen rather than staying at a fixed size.
                            Spacer(Modifier.fillMaxWidth(.02f))

                            Column(
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top
                            ) {
                                // Both `when` expressions have no else branch, so they compile
                                // only while DeviceMode has exactly these two entries. Adding an
                                // entry requires a title and subtitle here.
                                Text(
                                    text = when (mode) {
                                        DeviceMode.SINGLE_USER -> "Single user"
                                        DeviceMode.MULTI_USER -> "Multiple employees"
                                    },
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    text = when (mode) {
                                        DeviceMode.SINGLE_USER ->
                                            "One user signs in and stays signed in"

                                        DeviceMode.MULTI_USER ->
                                            "Employees tap a card or enter a PIN to switch"
                                    },
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }

                    // Confirm button
                    val buttonEnabled = selectedMode != null
                    // Align.End moves the button to the right edge of the column, while the other
                    // children keep Alignment.Start.
                    Button(
                        onClick = { confirmSelection() },
                        modifier = Modifier.align(Alignment.End),
                        enabled = buttonEnabled
                    ) {
                        Text("Continue")
                    }
                }
            }
        }
    }
}
