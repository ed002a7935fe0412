/*
 * Builds the numeric entry field of a scale widget and wires its callbacks before passing
 * everything to fields. Display values (initial text, reset, auto mode and scanning flags) come
 * from the item and from valueState. Typed text goes through submitInput, which updates the item's
 * amount. The clear and reset actions each launch a coroutine in scope that first runs
 * submitValue, then either notifies the label choices or calls onReset.
 */
package com.dortano.compose.screens.scale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.compose.components.camera.CameraController
import com.dortano.compose.components.camera.UnavailableCamera
import com.dortano.core.common.AppConfig
import com.dortano.core.data.util.AmountRounding
import com.dortano.core.data.util.DecimalParser
import com.dortano.core.navigation.field.LabelSearchItem
import com.dortano.core.navigation.field.ScaleSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the numeric field for a scale widget. Typed text is parsed into a [BigDecimal] and
 * handed to the item; blank text clears the item's amount.
 */
@Composable
internal operator fun ScaleWidgetFields.invoke(modifier: Modifier) {
    val typedItem: LabelSearchItem<BigDecimal> = item as LabelSearchItem<BigDecimal>
    val text: String = typedItem.label
    // Keyed on typedItem.key, so the formatted text is recomputed only when the item's key
    // changes, not on every recomposition; an item with no amount starts as empty text.
    val initialValue = remember(typedItem.key) {
        typedItem.amount()?.let { AmountRounding.format(it) } ?: ""
    }
    // Reading valueState.value here and below subscribes this composable, so a new ScaleFieldState
    // recomposes it with fresh flags.
    val showReset = valueState.value.showReset
    // Remembered per typedItem, so the lambda keeps its identity across recompositions while the
    // item is unchanged.
    val onInput = remember(typedItem) {
        { newValue: String -> submitInput(typedItem, newValue) }
    }
    // The key list covers every value the lambda captures; if one changes, the lambda is rebuilt
    // instead of submitting with stale arguments. This callback runs launchSubmit.
    val clear = remember(
        scope,
        items,
        typedItem,
        valueState,
        style,
        store,
        session,
        camera,
        onCapture,
        onValueChange,
        choices,
        onSubmit
    ) {
        { launchSubmit(scope, items, style, typedItem, valueState, store, session, camera, onCapture, onValueChange, choices, onSubmit) }
    }
    val reset = remember(
        scope,
        items,
        typedItem,
        valueState,
        style,
        store,
        session,
        camera,
        onCapture,
        onValueChange,
        onReset
    ) {
        {
            launchReset(
                scope,
                onReset,
                items,
                style,
                typedItem,
                valueState,
                store,
                session,
                camera,
                onCapture,
                onValueChange
            )
        }
    }
    val autoMode = valueState.value.autoMode
    // Bound method references on the current session, rebuilt only when the session object
    // changes.
    val onAutoModeChange = remember(session) { session::setAutoMode }
    // The scan control is offered for any camera value that is not an UnavailableCamera.
    val showScan = camera !is UnavailableCamera
    val scanning = valueState.value.scanning
    val onScanningChange = remember(session) { session::setScanning }
    val tiny = style == ScaleWidgetStyle.TINY

    fields(
        modifier,
        text,
        initialValue,
        showReset,
        onInput,
        clear,
        reset,
        autoMode,
        onAutoModeChange,
        showScan,
        scanning,
        onScanningChange,
        tiny
    )
}

    /**
     * Returns whether the text was accepted. Blank text such as "  " clears the amount to null and
     * returns true. Text that DecimalParser.parse turns into a value sets that value. Text it
     * returns null for leaves the item untouched and returns false.
     */
    private fun submitInput(
        typedItem: LabelSearchItem<BigDecimal>,
        newValue: String
    ): Boolean {
        if (newValue.isBlank()) {
            typedItem.onAmountChange(null)
            return true
        }
        val parsed = DecimalParser.parse(newValue)
        if (parsed != null) {
            typedItem.onAmountChange(parsed)
            return true
        }
        return false
    }

    private fun launchSubmit(
        scope: CoroutineScope,
        items: List<LabelSearchItem<BigDecimal>?>,
        style: ScaleWidgetStyle,
        typedItem: LabelSearchItem<BigDecimal>,
        valueState: State<ScaleFieldState>,
        store: AppConfig,
        session: ScaleSession,
        camera: CameraController?,
        onCapture: ((camera: CameraController, currentValue: String?, items: List<LabelSearchItem<BigDecimal>>) -> Unit)?,
        onValueChange: (String) -> Unit,
        choices: List<LabelChoice>,
        onSubmit: (String) -> Unit
    ) {
        // Both steps run in order in one coroutine, so notifyChoices sees the item only after
        // submitValue has finished.
        scope.launch {
            submitValue(items, style, typedItem, valueState, store, session, camera, onCapture, onValueChange)
            notifyChoices(choices, onSubmit, typedItem)
        }
    }

    private fun launchReset(
        scope: CoroutineScope,
        onReset: () -> Unit,
        items: List<LabelSearchItem<BigDecimal>?>,
        style: ScaleWidgetStyle,
        typedItem: LabelSearchItem<BigDecimal>,
        valueState: State<ScaleFieldState>,
        store: AppConfig,
        session: ScaleSession,
        camera: CameraController?,
        onCapture: ((camera: CameraController, currentValue: String?, items: List<LabelSearchItem<BigDecimal>>) -> Unit)?,
        onValueChange: (String) -> Unit
    ) {
        // Reset shares the submit step and calls onReset only after submitValue returns.
        scope.launch {
            submitValue(items, style, typedItem, valueState, store, session, camera, onCapture, onValueChange)
            onReset()
        }
    }
