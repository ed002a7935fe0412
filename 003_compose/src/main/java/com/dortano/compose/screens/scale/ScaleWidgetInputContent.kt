/*
 * Drives the numeric keypad of a scale widget for a single option. It shows the option's label and
 * its current value formatted as currency, and gives ScaleKeypad callbacks that either commit
 * typed input or start the automatic capture flow. Typed text goes through submitInput, which
 * commits a parsed BigDecimal, or null, back to the option. launchLoad and launchReset each start
 * a coroutine in the supplied scope that runs autoCapture and, once it returns, either advances
 * with nextElement or calls onComplete. Enablement, optionality and image loading all come from
 * scaleState, which is read during composition.
 */
package com.dortano.compose.screens.scale

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.compose.components.camera.CameraState
import com.dortano.compose.components.camera.DisabledCameraState
import com.dortano.core.data.util.CurrencyConverter
import com.dortano.core.data.util.DecimalParser
import com.dortano.core.navigation.edit.ElementOption
import com.dortano.core.navigation.edit.PackageEditNavigationHandle
import com.dortano.core.navigation.edit.SelectableOption

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScaleWidgetInputContent(
    private val option: SelectableOption,
    private val scope: CoroutineScope,
    private val pictures: List<SelectedItemPicture>,
    private val scaleState: State<ScaleState>,
    private val style: ScaleWidgetStyle,
    private val navigationHandle: PackageEditNavigationHandle,
    private val cameraComponent: CameraState,
    private val cameraContent: @Composable (modifier: Modifier) -> Unit,
    private val onSelect: (SelectableOption) -> Unit,
    private val items: List<SelectableOption>,
    private val onDismiss: (SelectableOption) -> Unit,
    private val onComplete: () -> Unit,
) {

    // Blank input clears the value; returns false when the input cannot be parsed.
    private fun submitInput(option: SelectableOption, rawInput: String): Boolean {
        // This check runs before parsing, so DecimalParser is never handed blank text and clearing
        // the field counts as accepted input.
        if (rawInput.isBlank()) {
            (option as ElementOption<BigDecimal?>).onCommit().invoke(null)
            return true
        }
        // If DecimalParser returns null, the option's committed value is left untouched and the
        // method returns false.
        val value = DecimalParser.parse(rawInput)
        return if (value != null) {
            (option as ElementOption<BigDecimal?>).onCommit().invoke(value)
            true
        } else {
            false
        }
    }

    private fun launchLoad(
        scope: CoroutineScope,
        pictures: List<SelectedItemPicture>,
        style: ScaleWidgetStyle,
        option: SelectableOption,
        scaleState: State<ScaleState>,
        navigationHandle: PackageEditNavigationHandle,
        cameraComponent: CameraState,
        cameraContent: @Composable (modifier: Modifier) -> Unit,
        onSelect: Function1<SelectableOption, Unit>,
        items: List<SelectableOption>,
        onDismiss: Function1<SelectableOption, Unit>
    ) {
        // launch returns at once, so the click handler does not wait. Inside the coroutine,
        // nextElement is reached only after autoCapture returns, and not at all if it throws.
        scope.launch {
            autoCapture(
                pictures,
                style,
                option,
                scaleState,
                navigationHandle,
                cameraComponent,
                cameraContent,
                onSelect
            )
            nextElement(items, onDismiss, option)
        }
    }

    private fun launchReset(
        scope: CoroutineScope,
        onComplete: Function0<Unit>,
        pictures: List<SelectedItemPicture>,
        style: ScaleWidgetStyle,
        option: SelectableOption,
        scaleState: State<ScaleState>,
        navigationHandle: PackageEditNavigationHandle,
        cameraComponent: CameraState,
        cameraContent: @Composable (modifier: Modifier) -> Unit,
        onSelect: Function1<SelectableOption, Unit>
    ) {
        // This follows the same order as launchLoad, but the last step is onComplete instead of
        // moving on to another element.
        scope.launch {
            autoCapture(
                pictures,
                style,
                option,
                scaleState,
                navigationHandle,
                cameraComponent,
                cameraContent,
                onSelect
            )
            onComplete.invoke()
        }
    }

    @Composable
    operator fun invoke(modifier: Modifier) {
        // The cast checks only that option is an ElementOption. The type argument is erased, so a
        // different element type is not detected here.
        val inputOption = option as ElementOption<BigDecimal>
        val label = inputOption.label()
        val valueKey = inputOption.value()
        // The formatting is remembered per value key. It is redone only when option.value()
        // changes, not on every recomposition, and a null current value shows as an empty string.
        val scannedValue =
            remember(valueKey) {
                inputOption.currentValue().invoke()?.let { input ->
                    CurrencyConverter.format(input)
                } ?: ""
            }
        // Reading scaleState.value during composition subscribes this composable, so a new
        // ScaleState recomposes the keypad with fresh flags.
        val loadImageEnabled = scaleState.value.loadImageEnabled
        val submitInput: (String) -> Boolean = { value ->
            this.submitInput(
                option,
                value
            )
        }
        val launchLoad = {
            this.launchLoad(
                scope,
                pictures,
                style,
                option,
                scaleState,
                navigationHandle,
                cameraComponent,
                cameraContent,
                onSelect,
                items,
                onDismiss
            )
        }
        val launchReset = {
            this.launchReset(
                scope,
                onComplete,
                pictures,
                style,
                option,
                scaleState,
                navigationHandle,
                cameraComponent,
                cameraContent,
                onSelect
            )
        }
        val isEnabled = scaleState.value.isEnabled
        val onBack = navigationHandle::onBack
        // The camera control is offered for any camera state except DisabledCameraState.
        val onShowCamera = cameraComponent !is DisabledCameraState
        val isOptional = scaleState.value.isOptional
        val onNext = navigationHandle::onNext
        // The arguments are positional and must match ScaleKeypad's parameter order. The last one
        // is true only for the TINY style.
        ScaleKeypad(
            modifier,
            label,
            scannedValue,
            loadImageEnabled,
            submitInput,
            launchLoad,
            launchReset,
            isEnabled,
            onBack,
            onShowCamera,
            isOptional,
            onNext,
            style == ScaleWidgetStyle.TINY
        )
    }
}
