package com.dortano.compose.screens.ticket

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dortano.compose.components.ConfirmButton

internal class DescriptionDialogActionButton(
    private val onValueChange: (String) -> Unit,
    private val state: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Reuses the click callback until onValueChange changes. The lambda reads the state at
        // click time, so the cached callback still sends the latest text. That is why only
        // onValueChange decides whether it is rebuilt.
        val onClick = remember(onValueChange) {
            { onValueChange(state.value) }
        }
        ConfirmButton(onClick)
    }
}
