package com.dortano.compose.screens.ticket

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.dortano.compose.components.ActionButton

internal class DescriptionDialogActionButton(
    private val onValueChange: (String) -> Unit,
    private val state: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Reuses the click callback until onValueChange changes
        composer.startReplaceGroup(-1633490746)
        val callbackChanged: Boolean = composer.changed(onValueChange)
        val remembered: Any? = composer.rememberedValue()
        val onClick: Any?
        if (!callbackChanged && remembered !== Composer.Empty) {
            onClick = remembered
        } else {
            // The lambda reads the state at click time, so the cached callback still sends the
            // latest text. That is why only onValueChange decides whether it is rebuilt.
            val newOnClick: () -> Unit = {
                onValueChange(getState(state).value)
            }
            composer.updateRememberedValue(newOnClick)
            onClick = newOnClick
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        ActionButton.button(
            onClick as () -> Unit,
            null,
            false,
            composer,
            0,
            6,
        )
    }
}
