/*
 * Shows an input widget for whichever scale item is current and writes the entered value back
 * through callbacks. ScaleWidget collects the session's UI state, builds one camera controller and
 * picks a branch from the item's subtype: numeric keypads, a picture selector, a picture row, a
 * label-search keypad with optional automatic capture, or a notes editor. Advancing goes through
 * nextElement, which wraps to the first item, and captures go through takePicture, which registers
 * a session cancel handler only while the capture runs. ScaleKeypad turns rejected input into an
 * error message, NotesEditor holds a draft until Save, and scaleWidgetStyle picks the layout from
 * the window size class.
 */
package com.dortano.compose.screens.scale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowHeightSizeClass
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.camera.CameraDefaults
import com.dortano.compose.components.camera.CaptureMode
import com.dortano.compose.components.camera.rememberCameraController
import com.dortano.compose.components.KeypadEntry
import com.dortano.compose.components.ScalePictureRow
import com.dortano.compose.components.ScaleSelector
import com.dortano.compose.tablet.LocalAppServices
import com.dortano.core.data.util.AmountRounding
import com.dortano.core.data.util.DecimalParser
import com.dortano.core.data.util.FilePathResolver
import com.dortano.core.model.ErrorMessage
import com.dortano.core.model.Picture
import com.dortano.core.model.TextErrorMessage
import com.dortano.core.navigation.scale.AddPictureItem
import com.dortano.core.navigation.scale.DecimalScaleItem
import com.dortano.core.navigation.scale.IntegerScaleItem
import com.dortano.core.navigation.scale.LabelSearchItem
import com.dortano.core.navigation.scale.NoteItem
import com.dortano.core.navigation.scale.PictureListItem
import com.dortano.core.navigation.scale.ScaleItem
import com.dortano.core.navigation.scale.ScaleSession
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlin.coroutines.coroutineContext

@Composable
fun ColumnScope.ScaleWidget(
    scaleItems: List<ScaleItem>,
    currentItem: ScaleItem,
    onItemSelected: (ScaleItem) -> Unit,
    pictures: List<Picture>,
    style: ScaleWidgetStyle,
    session: ScaleSession,
    scalePictures: List<Picture>,
    pictureLabels: List<String>,
    onSubmitted: () -> Unit,
    onPictureTaken: suspend (Path, String) -> Unit,
    onPictureSelected: (Picture) -> Unit,
    onLabelChanged: (String) -> Unit,
) {
    // Collecting the session's state here recomposes the widget whenever cameraId, isReady or
    // autoCapture change.
    val state by session.uiState.collectAsState()

    // Keyed on session, so the same suspend lambda is passed to the controller across
    // recompositions and is rebuilt only for a new session.
    val captureFlow = remember(session) { suspend { session.capture() } }
    // The one controller is shared by takePicture and by every ScalePictureRow below, and camera
    // errors reach the caller through onLabelChanged.
    val controller = rememberCameraController(
        cameraId = state.cameraId,
        modeFlow = captureFlow,
        onError = onLabelChanged,
        captureMode = CaptureMode.LOWEST_LATENCY,
        settings = CameraDefaults.defaultSettings(),
    )

    val coroutineScope = rememberCoroutineScope()
    // Read from the composition local so FilePathResolver can place each new picture in the app's
    // storage.
    val appStorage = LocalAppServices.current

    // Moves to the item after the current one, wrapping around to the first.
    fun nextElement() {
        // indexOfFirst gives -1 when the current id is absent, so the lookup below then lands on
        // index 0.
        val currentIndex = scaleItems.indexOfFirst { it.id == currentItem.id }
        // With three items and the third current, getOrElse(3) is out of range and falls back to
        // the first item; an empty scaleItems would make first() throw.
        onItemSelected(scaleItems.getOrElse(currentIndex + 1) { scaleItems.first() })
    }

    // Captures a picture; a failure is reported through onLabelChanged instead of saving.
    suspend fun takePicture(label: String?) {
        val path = FilePathResolver.newPicturePath(appStorage)
        // The caller's coroutine context is captured so the session's cancel handler cancels the
        // exact coroutine running this capture, including whatever that coroutine would do next.
        val context = coroutineContext
        session.setCancelHandler { context.cancel() }
        try {
            // A null result means the picture was written to path; otherwise the returned error
            // carries the message shown to the user.
            val error = controller.takePicture(path)
            if (error == null) {
                // A null label only comes from autoCapture; with two pictures and an item label of
                // A the new picture is named 3A.
                onPictureTaken(path, label ?: "${pictures.size + 1}${currentItem.label}")
            } else {
                onLabelChanged(error.message)
            }
        } finally {
            // Reached after a saved picture, a reported error, a cancellation or a failure, so the
            // handler does not outlive the capture.
            session.clearCancelHandler()
        }
    }

    // Takes a picture only when none of the existing pictures already carries the item's label.
    suspend fun autoCapture() {
        // The cast holds only because autoCapture is called from the LabelSearchItem branch;
        // contains is a substring test, so an earlier default name such as 3A counts as a capture
        // for label A.
        val alreadyCaptured = pictures.any { it.label.contains((currentItem as LabelSearchItem).label) }
        // All three must hold: the session enables auto capture, no matching picture exists, and
        // the style shows pictures.
        if (state.autoCapture && !alreadyCaptured && style.showPicture) {
            takePicture(null)
        }
    }

    when (currentItem) {
        is DecimalScaleItem -> {
            // weight(1f) lets the box take the column's remaining height, so the keypad aligned to
            // BottomEnd sits in the lower right corner.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                ScaleKeypad(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    label = currentItem.label,
                    text = remember(currentItem.id) {
                        // Keyed on the item id, so the starting text is formatted once per item
                        // and a null value starts the keypad empty.
                        currentItem.value()?.let { AmountRounding.toDisplayString(it) } ?: ""
                    },
                    enabled = state.isReady,
                    onValue = { input ->
                        if (input.isBlank()) {
                            // Blank input clears the stored value and still counts as valid, so it
                            // never shows the error message.
                            currentItem.onValue(null)
                            true
                        } else {
                            // An unparseable string yields null, and returning false makes
                            // ScaleKeypad show Invalid value without storing anything.
                            val parsed = DecimalParser.parseOrNull(input)
                            if (parsed != null) {
                                currentItem.onValue(parsed)
                                true
                            } else {
                                false
                            }
                        }
                    },
                    onNext = ::nextElement,
                    onDone = onSubmitted,
                    showRead = false,
                    readValue = { null },
                    toggleChecked = false,
                    toggleVisible = false,
                    onToggleChange = {},
                    compact = style == ScaleWidgetStyle.TINY,
                )
            }
        }

        is IntegerScaleItem -> {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                ScaleKeypad(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    label = currentItem.label,
                    text = remember(currentItem.id) { currentItem.value()?.toString() ?: "" },
                    enabled = state.isReady,
                    onValue = { input ->
                        if (input.isBlank()) {
                            currentItem.onValue(null)
                            true
                        } else {
                            // toIntOrNull rejects 1.5 and values beyond the Int range, for example
                            // 3000000000, so those are reported as invalid.
                            val parsed = input.toIntOrNull()
                            if (parsed != null) {
                                currentItem.onValue(parsed)
                                true
                            } else {
                                false
                            }
                        }
                    },
                    onNext = ::nextElement,
                    onDone = onSubmitted,
                    showRead = false,
                    readValue = { null },
                    toggleChecked = false,
                    toggleVisible = false,
                    onToggleChange = {},
                    compact = style == ScaleWidgetStyle.TINY,
                )
            }
        }

        is PictureListItem -> {
            val canCapture = state.isReady
            // Selecting a picture first moves to the next item and only then hands the picture to
            // the current item's onSelected.
            ScaleSelector(
                pictures = scalePictures,
                labels = pictureLabels,
                canCapture = canCapture,
                onPictureSelected = { picture ->
                    nextElement()
                    currentItem.onSelected(picture)
                },
            )
            // The weighted spacer takes the leftover column height, keeping the selector at the
            // top.
            Spacer(Modifier.weight(1f))
        }

        is AddPictureItem -> {
            ScalePictureRow(
                modifier = Modifier.padding(vertical = 8.dp),
                pictures = pictures,
                cameraController = controller,
                onCapture = { picture: Picture? ->
                    takePicture(picture?.label ?: (pictures.size + 1).toString())
                },
                onError = { onLabelChanged(it) },
                onPictureSelected = onPictureSelected,
            )

            // Returns to the first item when the style hides pictures.
            SideEffect {
                // SideEffect runs after every composition of this branch, so without showPicture
                // this item never stays current and the selection jumps straight back to the first
                // item.
                if (!style.showPicture) {
                    onItemSelected(scaleItems.first())
                }
            }
        }

        is LabelSearchItem -> {
            // Held as a lambda taking a Modifier so the same keypad can be placed in either layout
            // below; onValue always accepts and stores nothing.
            val keypad: @Composable (Modifier) -> Unit = { modifier ->
                ScaleKeypad(
                    modifier = modifier,
                    label = currentItem.label,
                    text = "",
                    enabled = state.isReady,
                    onValue = { true },
                    onNext = {
                        coroutineScope.launch {
                            // Both steps run in order in one launched coroutine, so a cancellation
                            // through the session handler or a failed capture also skips the
                            // advance.
                            autoCapture()
                            nextElement()
                        }
                    },
                    onDone = onSubmitted,
                    showRead = false,
                    readValue = { null },
                    toggleChecked = false,
                    toggleVisible = false,
                    onToggleChange = {},
                    compact = style == ScaleWidgetStyle.TINY,
                )
            }
            // Emits nothing when the style hides pictures, leaving only the keypad.
            val pictureRow: @Composable (Modifier) -> Unit = { modifier ->
                if (style.showPicture) {
                    ScalePictureRow(
                        modifier = modifier,
                        pictures = pictures,
                        cameraController = controller,
                        onCapture = { picture: Picture? ->
                            takePicture(picture?.label ?: (pictures.size + 1).toString())
                        },
                        onError = onLabelChanged,
                        onPictureSelected = onPictureSelected,
                    )
                }
            }
            // NATURAL places the picture row and keypad side by side, while every other style
            // stacks them with the row above.
            if (style == ScaleWidgetStyle.NATURAL) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Here weight is the Row's, so the picture row takes all width not used by the
                    // spacer and the keypad.
                    pictureRow(Modifier.weight(1f))
                    Spacer(Modifier.width(16.dp))
                    keypad(Modifier)
                }
            } else {
                // In the stacked layout weight is the Column's, giving the picture row the
                // remaining height above the keypad.
                pictureRow(Modifier.weight(1f).fillMaxWidth())
                keypad(Modifier.align(Alignment.End))
            }
        }

        is NoteItem -> {
            // Read once per item id, so saving does not reset the editor from the stored value.
            val value = remember(currentItem.id) { currentItem.value() }
            // Each save stores the text on the item and then submits immediately.
            NotesEditor(
                text = value,
                onTextChange = {
                    currentItem.onValue(it)
                    onSubmitted()
                },
            )
        }
    }
}

/**
 * The three positional lambdas passed to KeypadEntry each validate the input with onValue first;
 * the second then calls onDone and the third onNext, so invalid input never submits or advances.
 */
@Composable
private fun ScaleKeypad(
    modifier: Modifier,
    label: String,
    text: String,
    enabled: Boolean,
    onValue: (String) -> Boolean,
    onNext: () -> Unit,
    onDone: () -> Unit,
    showRead: Boolean,
    readValue: suspend () -> String?,
    toggleChecked: Boolean,
    toggleVisible: Boolean,
    onToggleChange: (Boolean) -> Unit,
    compact: Boolean,
) {
    // Kept across recompositions so the error stays visible until the next accepted input clears
    // it.
    var message by remember { mutableStateOf<ErrorMessage?>(null) }
    // Intrinsic minimum height keeps the entry from stretching to fill the space its modifier
    // allows.
    KeypadEntry(
        modifier.height(IntrinsicSize.Min),
        label,
        text,
        enabled,
        { input ->
            if (onValue(input)) {
                message = null
            } else {
                message = TextErrorMessage("Invalid value")
            }
        },
        { input ->
            if (onValue(input)) {
                // onDone runs before the message is cleared, and only when the input was accepted.
                onDone()
                message = null
            } else {
                message = TextErrorMessage("Invalid value")
            }
        },
        { input ->
            if (onValue(input)) {
                // Advancing likewise happens only after onValue accepted the input.
                onNext()
                message = null
            } else {
                message = TextErrorMessage("Invalid value")
            }
        },
        showRead,
        readValue,
        toggleChecked,
        toggleVisible,
        onToggleChange,
        compact,
        message,
        10,
    )
}

@Composable
private fun ColumnScope.NotesEditor(
    text: String?,
    onTextChange: (String) -> Unit,
) {
    // Keyed on text, so a new incoming value replaces the draft; null starts the field empty.
    var value by remember(text) { mutableStateOf(text ?: "") }
    // Edits stay in the local draft and reach the item only when Save is pressed.
    OutlinedTextField(
        value = value,
        onValueChange = { value = it },
        modifier = Modifier.weight(1f).fillMaxWidth(),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
    ) {
        Button(onClick = { onTextChange(value) }) {
            Text("Save")
        }
    }
}

/**
 * The checks run in order: compact height gives TINY at any width, expanded width then gives
 * NATURAL, medium height gives HIDE_PICTURE, and only expanded height with a narrower width
 * reaches VERTICAL.
 */
fun scaleWidgetStyle(windowSizeClass: WindowSizeClass): ScaleWidgetStyle {
    if (windowSizeClass.heightSizeClass == WindowHeightSizeClass.Compact) {
        return ScaleWidgetStyle.TINY
    }
    if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded) {
        return ScaleWidgetStyle.NATURAL
    }
    // Compact height has already returned above, so this comparison of the comparable size classes
    // matches only medium height.
    if (windowSizeClass.heightSizeClass < WindowHeightSizeClass.Expanded) {
        return ScaleWidgetStyle.HIDE_PICTURE
    }
    return ScaleWidgetStyle.VERTICAL
}
