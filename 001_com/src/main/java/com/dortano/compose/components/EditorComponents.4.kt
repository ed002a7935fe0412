package com.dortano.compose.components

import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

// Editor components: the notes bottom sheet, the key buttons, the editor keyboard, and
// small state accessors and callbacks used by the editor's text field.

// --- Bottom Sheet ---

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesBottomSheet(notes: String,  onDismiss: (String) -> Unit) {
    // Seeded from notes only on first composition. A later change to the notes argument is not
    // picked up while the sheet stays composed.
    val notesState = remember { mutableStateOf(notes) }
    // The sheet only knows the hidden and expanded states, no partial expansion
    val sheetState = rememberBottomSheetState(
        SheetValue.Hidden,
        setOf(SheetValue.Hidden, SheetValue.Expanded)
    )
    // Dismissal passes the locally edited notes state, not the original notes argument.
    ModalBottomSheet(
        onDismissRequest = { invokeWithNotes(onDismiss, notesState) },
        sheetState = sheetState
    ) {
        NotesBottomSheetContent(onDismiss, notesState, this)
    }
}

// --- Keyboard ---

@Composable
fun KeyButton(
    label: String,
    modifier: Modifier = Modifier,
    isDestructive: Boolean = false,
    isSecondaryDestructive: Boolean = false,
    onClick: () -> Unit,
    icon: @Composable (() -> Unit)? = null
) {
    // isDestructive is checked first, so when both flags are set the error colors win. Keep the
    // branch order the same as in contentColor so each container and content color stays a
    // matching pair.
    val containerColor = when {
        isDestructive -> MaterialTheme.colorScheme.errorContainer
        isSecondaryDestructive -> MaterialTheme.colorScheme.tertiaryContainer
        else -> MaterialTheme.colorScheme.surfaceContainerHighest
    }

    val contentColor = when {
        isDestructive -> MaterialTheme.colorScheme.onErrorContainer
        isSecondaryDestructive -> MaterialTheme.colorScheme.onTertiaryContainer
        else -> MaterialTheme.colorScheme.onSurface
    }

    Surface(
        onClick = onClick,
        modifier = modifier,
        color = containerColor,
        contentColor = contentColor,
        shape = MaterialTheme.shapes.small
    ) {
        KeyButtonBox(icon, label)
    }
}

/**
 * Editor keyboard: lays out its keys within the available constraints.
 */
@Composable
fun EditorKeyboard(
    modifier: Modifier = Modifier,
    fieldLabel: String,
    currentValue: String,
    showReadScale: Boolean,
    scaleButtonState: ScaleStatus = ScaleStatus.Enabled,
    onCancelRead: () -> Unit = {},
    showMinus: Boolean,
    onKey: (String) -> Unit,
    onReadScale: () -> Unit,
    onUndo: () -> Unit,
    onNext: () -> Unit,
    onDone: () -> Unit
) {
    BoxWithConstraints(
        modifier = modifier,
    ) {
        // The BoxWithConstraints scope is passed on so the content can size its keys from the
        // constraints.
        EditorKeyboardContent(
            fieldLabel,
            currentValue,
            onUndo,
            showMinus,
            onKey,
            showReadScale,
            scaleButtonState,
            onCancelRead,
            onReadScale,
            onNext,
            onDone,
            this
        )
    }
}

// --- Logic: Private Helpers ---

private var MutableState<Size>.size: Size
    get() = this.value
    set(size) {
        this.value = size
    }

private val MutableState<Size>.sizeBox: Size
    get() = this.size

private val State<Float>.floatValue: Float
    get() = this.value

private var MutableState<Boolean>.state: Boolean
    get() = this.value
    set(value) {
        this.value = value
    }

private var MutableState<String>.state: String
    get() = this.value
    set(value) {
        this.value = value
    }

/**
 * One 1000 ms cycle: full value from 0 to 499 ms, then zero from 500 to 999 ms. The 1 ms step
 * between 499 and 500 makes it a hard blink, not a fade.
 */
private fun applyBlinkKeyframes(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
    // Set before the keyframes so that every timestamp below falls within the duration.
    config.durationMillis = 1000

    with(config) {
        // Turn on immediately for the first half
        1f at 0
        1f at 499

        // Turn off in the middle
        0f at 500

        // Stay off until the very end (1000ms)
        0f at 999
    }
}

private fun onFocusChanged(onFocus: (Boolean) -> Unit, state: FocusState) {
    onFocus(state.isFocused)
}

/**
 * Integer pixels become float, e.g. IntSize(120, 48) gives Size(120f, 48f).
 */
private fun MutableState<Size>.updateSizeFromIntSize(size: IntSize) {
    this.size = size.toSize()
}
