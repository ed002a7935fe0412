/*
 * Builds the Compose pieces of a weight-entry editor: outlined value boxes with a floating label
 * and a blinking cursor, weight cards with a scale-read button, a photo area, a notes bottom sheet
 * and an on-screen keypad. Callers own the values and callbacks. The components keep only local UI
 * state, such as the measured label size, two photo-sheet flags and a notes draft. The value box's
 * border is drawn through drawSizedContent and drawClippedContent, which cut a notch behind the
 * label using the size the label reports after layout. The weight card and the keypad both take
 * their scale button's action and label from ScaleStatus and its ReadPhase, so a busy read turns
 * the button into a cancel.
 */
package com.dortano.compose.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.draw.drawWithContent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.connecting
import com.dortano.compose.generated.resources.idle
import com.dortano.compose.generated.resources.reading
import com.dortano.core.model.weight.UnitOfMeasure
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ToggleButton
import androidx.compose.ui.text.style.TextAlign
import com.dortano.compose.components.camera.CameraContent
import com.dortano.compose.components.camera.CameraState
import com.dortano.compose.generated.resources.noPictures
import com.dortano.compose.util.DeviceUtils
import com.dortano.core.model.Picture
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberBottomSheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import com.dortano.compose.generated.resources.scale
import kotlin.math.roundToInt
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import com.dortano.compose.generated.resources.editor_clear_notes_label
import com.dortano.compose.generated.resources.editor_notes_placeholder
import com.dortano.compose.generated.resources.editor_notes_sheet_title
import com.dortano.compose.generated.resources.editor_photo_button_edit_icon
import com.dortano.compose.generated.resources.editor_photo_button_icon
import com.dortano.compose.generated.resources.editor_photo_button_label
import com.dortano.compose.generated.resources.editor_save_notes_label
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.dortano.compose.generated.resources.ic_key
import com.dortano.compose.generated.resources.key_icon_description
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.widthIn

/**
 * Keypad sizes: containerHeight is the regular key height and actionSize the compact one used when
 * vertical space is short.
 */
private val containerHeight = 72.dp
private val actionSize = 52.dp
private val keySpacing = 4.dp
private val edgePadding = 80.dp
/**
 * Width of four key-height squares with three gaps between them: 72 * 4 + 4 * 3 = 300dp.
 */
private val columnWidth = (containerHeight * 4) + (keySpacing * 3)
/**
 * Upper width bound for the keypad column: 300 + 4 + 80 = 384dp.
 */
private val maxWidth = columnWidth + keySpacing + edgePadding

/**
 * Holds every composable and helper below; only its non-private members can be called from
 * outside.
 */
object EditorComponents {

// --- Value box ---

@Composable
fun ValueBox(
    value: String,
    label: String,
    isActive: Boolean,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onTap: () -> Unit,
    displayText: (value: String, isActive: Boolean) -> String,
    trailingSuffix: ((value: String, isActive: Boolean) -> String?)?,
    textStyle: TextStyle,
    cursorHeight: Dp,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false
) {
    // Active boxes use the primary colour for border and label and, further down, a 2dp border
    // instead of 1dp; inactive ones fall back to outline and variant colours.
    val borderColor = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    val labelColor = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    val valueColor = if (isActive) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant

    // Measured size of the floating label, used to leave a gap in the border behind it
    val labelWidth = remember { mutableStateOf(Size.Zero) }

    // Drives the cursor's opacity: the keyframes hold it fully visible for the first half of each
    // 1000 ms cycle and hidden for the second, and Restart jumps straight back to visible, giving
    // a hard blink rather than a fade.
    val cursorAlpha = rememberInfiniteTransition(label = "cursor").animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = keyframes { applyBlinkKeyframes(this) },
            repeatMode = RepeatMode.Restart
        ),
        label = "cursorBlink"
    )

    // The outer box stacks the bordered field and the label, so the label can sit across the
    // field's top edge.
    Box(modifier = modifier) {
        // Modifier order matters here: the 8dp top padding leaves room above the border for the
        // label, drawSizedContent comes before border so the notch clips the border, and
        // focusRequester comes before focusable so focus requests reach this element. Clicks call
        // onTap, and focus changes pass only isFocused to onFocusChanged.
        Box(
            modifier = Modifier
                .padding(top = 8.dp)
                .drawSizedContent(
                    size = { labelWidth.sizeBox },
                    horizontal = Alignment.Start,
                    padding = PaddingValues(start = 16.dp)
                )
                .fillMaxWidth()
                .border(if (isActive) 2.dp else 1.dp, borderColor, MaterialTheme.shapes.small)
                .clip(MaterialTheme.shapes.small)
                .focusRequester(focusRequester)
                .onFocusChanged { focusState -> onFocusChanged(focusState.isFocused) }
                .focusable()
                .clickable(onClick = onTap)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // Value text, cursor and suffix are packed to the end, so a value grows leftward from
            // the right edge.
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // displayText receives isActive as its focus flag, so the caller decides whether a
                // unit is shown while editing.
                Text(
                    text = displayText(value, isActive),
                    color = valueColor,
                    fontFamily = FontFamily.Monospace,
                    style = textStyle
                )
                // The cursor and the suffix appear only on the active box; inactive boxes show
                // only the formatted text.
                if (isActive) {
                    // Blinking cursor, shown only while the value can be edited
                    if (!readOnly) {
                        Spacer(Modifier.width(2.dp))
                        // Cursor bar whose alpha follows the blink animation; its height comes
                        // from the caller so it can match textStyle.
                        Box(
                            Modifier
                                .width(2.dp)
                                .height(cursorHeight)
                                .background(
                                    MaterialTheme.colorScheme.primary.copy(alpha = cursorAlpha.floatValue)
                                )
                        )
                    }
                    // The suffix comes after the cursor, so the cursor sits between the typed
                    // digits and the unit; a null lambda or a null result shows nothing.
                    val suffix = trailingSuffix?.invoke(value, isActive)
                    if (suffix != null) {
                        Text(
                            text = suffix,
                            color = valueColor,
                            fontFamily = FontFamily.Monospace,
                            style = textStyle
                        )
                    }
                }
            }
        }
        // Label drawn over the top edge of the border
        Box(
            modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp)
        ) {
            // onSizeChanged follows the padding, so it reports the text size without the 4dp side
            // padding. The glyphs therefore start at 12dp + 4dp = 16dp, the same start padding
            // drawSizedContent uses to place the notch.
            Text(
                text = label,
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .onSizeChanged { labelWidth.updateSizeFromIntSize(it) },
                color = labelColor,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Draws everything after this modifier with a notch the size of size() cut out. The size is passed
 * as a lambda, so it is read when drawing happens, not when the modifier is built.
 */
fun Modifier.drawSizedContent(
    size: () -> Size,
    horizontal: Alignment.Horizontal,
    padding: PaddingValues,
): Modifier = this.drawWithContent {
    // The draw scope is handed on as the last argument, which drawClippedContent uses for
    // measuring and clipping.
    drawClippedContent(size, padding, horizontal, this)
}

/**
 * Card holding a labelled weight entry.
 */
@Composable
fun WeightSection(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    unit: UnitOfMeasure,
    isActive: Boolean,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onTap: () -> Unit,
    onReadScale: () -> Unit,
    scaleButtonState: ScaleStatus = ScaleStatus.Enabled,
    onCancelRead: () -> Unit = ::noop,
    readOnly: Boolean = false,
) {
    // Default card colours; the padding and the layout come from weightSection.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(),
    ) {
        weightSection(
            value = value,
            label = label,
            isActive = isActive,
            focusRequester = focusRequester,
            onFocusChanged = onFocusChanged,
            onTap = onTap,
            unit = unit,
            readOnly = readOnly,
            scaleButtonState = scaleButtonState,
            onReadScale = onReadScale,
            onCancelRead = onCancelRead,
        )
    }
}

/**
 * Label for the read-scale button, derived from the current [ReadPhase];
 * falls back to the idle label when no read is in progress.
 */
@Composable
private fun readScaleLabel(busyPhase: ReadPhase?): String = when (busyPhase) {
    // Each phase maps to its own string; Stabilizing shows the interim weight followed by an
    // ellipsis, e.g. a weight that renders as 12.3 shows as "12.3…".
    ReadPhase.Connecting -> stringResource(Res.string.connecting)
    ReadPhase.Reading -> stringResource(Res.string.reading)
    is ReadPhase.Stabilizing -> "${busyPhase.weight}…"
    null -> stringResource(Res.string.idle)
}

// The PhotoSection composable lays out the photo area: a camera preview while the
// capture view is active, a hint when there are no pictures, or the picture pager
// with its action and delete buttons, plus the auto-capture toggle and capture
// button when DeviceUtils.isTablet() holds.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PhotoSection(
    modifier: Modifier = Modifier,
    cameraState: CameraState,
    captureGuard: CaptureNavigationGuard,
    pictures: List<Picture>,
    isAutoCaptureEnabled: Boolean,
    setAutoCaptureEnabled: (Boolean) -> Unit,
    captureSnapshot: suspend (String?) -> Unit,
    viewPicture: (Picture) -> Unit
) {
    // The small shape clips both the background and the content below it.
    Box(
        modifier = modifier
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
        contentAlignment = Alignment.TopStart
    ) {
        // Set by the non-camera button to bring up the camera; while it is true, requestPhotoLabel
        // also passes the label of the pager's current page.
        val showSheet = remember { mutableStateOf(false) }
        // Set by a picture's delete button and cleared after a capture; on a tablet, while it is
        // true the camera stays visible.
        val showPhotosSheet = remember { mutableStateOf(false) }

        // The camera shows only on tablets, and there whenever either flag is set or there are no
        // pictures; on other devices the area shows the hint or the pager.
        val isCameraContentVisible =
            DeviceUtils.isTablet() && (showSheet.state || showPhotosSheet.state || pictures.isEmpty())
        // The page count is read through a lambda, so the pager follows changes to pictures
        // without a new state.
        val pagerState = rememberPagerState(pageCount = { pictureCount(pictures) })

        if (isCameraContentVisible) {
            CameraContent(
                modifier = Modifier.fillMaxSize(),
                cameraState = cameraState
            )
        } else if (pictures.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(Res.string.noPictures),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // Each page gets an edit button that passes its picture to viewPicture and, on
            // tablets, a delete button that sets showPhotosSheet.
            PictureView(
                pictures = pictures,
                modifier = Modifier.fillMaxSize(),
                pagerState = pagerState,
                leadingActions = { picture ->
                    photoActionButton(
                        picture,
                        viewPicture
                    )
                },
                trailingActions = { picture ->
                    photoDeleteButton(
                        picture,
                        showPhotosSheet
                    )
                })
        }

        // Capture controls exist only on tablets, pinned to the bottom centre over the content.
        if (DeviceUtils.isTablet())
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.align(Alignment.BottomCenter)
            ) {
                // Toggles auto-capture; the caller stores the new value and passes it back as
                // isAutoCaptureEnabled.
                ToggleButton(
                    checked = isAutoCaptureEnabled,
                    onCheckedChange = setAutoCaptureEnabled,
                    contentPadding = ButtonDefaults.ButtonWithIconContentPadding
                ) {
                    // The toggle's icon follows isAutoCaptureEnabled.
                    PhotoSectionRowContent(isAutoCaptureEnabled)
                }

                // With the camera showing, the button captures; otherwise it only sets showSheet,
                // which brings the camera up on the next composition.
                if (isCameraContentVisible)
                    // Disabled while captureGuard.isBusy holds, so presses in that state start
                    // nothing.
                    FilledTonalButton(
                        onClick = {
                            requestPhotoLabel(
                                captureGuard = captureGuard,
                                photos = pictures,
                                pagerState = pagerState,
                                onLabel = captureSnapshot,
                                bottomSheetState = showSheet,
                                showCamera = showPhotosSheet
                            )
                        },
                        enabled = !captureGuard.isBusy,
                        contentPadding = ButtonDefaults.ButtonWithIconContentPadding
                    ) {
                        EditorComponentsSingletons.rowIconText(this)
                    }
                else
                    FilledTonalButton(
                        onClick = {
                            EditorComponents.showSheet(showSheet)
                        },
                        enabled = true,
                        contentPadding = ButtonDefaults.ButtonWithIconContentPadding
                    ) {
                        EditorComponentsSingletons.rowIconLabel(this)
                    }
            }
    }
}

// Editor components: the notes bottom sheet, the key buttons, the editor keyboard, and
// small state accessors and callbacks used by the editor's text field.

// --- Bottom Sheet ---

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesBottomSheet(notes: String,  onDismiss: (String) -> Unit) {
    // The draft is seeded from notes on first composition only; remember has no key, so later
    // changes to notes do not replace text being typed.
    val notesState = remember { mutableStateOf(notes) }
    // The sheet only knows the hidden and expanded states, no partial expansion
    val sheetState = rememberBottomSheetState(
        SheetValue.Hidden,
        setOf(SheetValue.Hidden, SheetValue.Expanded)
    )
    // Dismissing the sheet reports the current draft to onDismiss, as the save button does, so
    // edits are handed back either way.
    ModalBottomSheet(
        onDismissRequest = { invokeWithNotes(onDismiss, notesState) },
        sheetState = sheetState
    ) {
        NotesBottomSheetContent(notesState, onDismiss)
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
    // isDestructive wins when both flags are set; the content colours below follow the same order,
    // so each content colour matches its container.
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

    // Surface gives the key its click handling, its shape and the content colour that the icon or
    // label picks up.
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
    // BoxWithConstraints exposes the available height, which the content uses to choose the key
    // height.
    BoxWithConstraints(
        modifier = modifier,
    ) {
        // The constraints scope is passed last so the content can read maxHeight.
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

/**
 * Body of a weight card: the value box, and under it the button that reads the scale, or cancels
 * the read this section started.
 */
@Composable
private fun weightSection(
    value: String,
    label: String,
    isActive: Boolean,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    onTap: () -> Unit,
    unit: UnitOfMeasure,
    readOnly: Boolean,
    scaleButtonState: ScaleStatus,
    onReadScale: () -> Unit,
    onCancelRead: () -> Unit,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // While inactive the box shows the value together with its unit; while active the unit
        // moves into a suffix after the cursor. See formatWithUnit and unitSuffix.
        ValueBox(
            value = value,
            label = label,
            isActive = isActive,
            focusRequester = focusRequester,
            onFocusChanged = onFocusChanged,
            onTap = onTap,
            displayText = { text, focused -> formatWithUnit(unit, text, focused) },
            trailingSuffix = { text, focused -> unitSuffix(unit, text, focused) },
            textStyle = MaterialTheme.typography.headlineMedium,
            cursorHeight = 28.dp,
            readOnly = readOnly,
        )
        // Non-null only while a read is running; it selects both the click action and the button
        // label.
        val busyPhase = (scaleButtonState as? ScaleStatus.Busy)?.phase
        // A busy button stays enabled so a running read can be cancelled; it is disabled only for
        // read-only sections or ScaleStatus.Disabled.
        FilledTonalButton(
            onClick = if (busyPhase != null) onCancelRead else onReadScale,
            modifier = Modifier.fillMaxWidth(),
            enabled = !readOnly && scaleButtonState != ScaleStatus.Disabled,
            contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
        ) {
            WeightRowContent(busyPhase, this)
        }
    }
}

/** A key's face: its icon, or its label when it has none. */
@Composable
private fun KeyButtonBox(icon: @Composable (() -> Unit)?, label: String) {
    // The box fills the key, so the icon or label is centred on the whole surface.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (icon != null) icon() else Text(label, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * The keypad: the field's label and value over the digit keys, beside them clear, undo, next and
 * done, and under them the scale read; keys are lower when the space is short.
 */
@Composable
private fun EditorKeyboardContent(
    fieldLabel: String,
    currentValue: String,
    onUndo: () -> Unit,
    showMinus: Boolean,
    onKey: (String) -> Unit,
    showReadScale: Boolean,
    scaleButtonState: ScaleStatus,
    onCancelRead: () -> Unit,
    onReadScale: () -> Unit,
    onNext: () -> Unit,
    onDone: () -> Unit,
    scope: BoxWithConstraintsScope,
) {
    // Keys shrink to 52dp when six full-height rows would not fit, that is below 72 * 6 = 432dp;
    // e.g. a 400dp area gets 52dp keys and a 500dp area 72dp keys.
    val keyHeight = if (scope.maxHeight < containerHeight * 6) actionSize else containerHeight
    val keyModifier = Modifier.fillMaxWidth().height(keyHeight)
    // Caps the keypad at 384dp wide, with rows and keys spaced 4dp apart.
    Column(Modifier.widthIn(max = maxWidth), verticalArrangement = Arrangement.spacedBy(keySpacing)) {
        Text(fieldLabel, style = MaterialTheme.typography.labelMedium)
        Text(currentValue, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.headlineMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(keySpacing)) {
            // Digits take three quarters of the row width and the action column one quarter.
            Column(Modifier.weight(3f), verticalArrangement = Arrangement.spacedBy(keySpacing)) {
                // Four rows of three keys. The last row starts with "-" when showMinus is set and
                // with "." otherwise, followed by "0" and the backspace character "\b".
                listOf("789", "456", "123", (if (showMinus) "-" else ".") + "0\b").forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(keySpacing)) {
                        // Each character becomes a key that sends that character as a string to
                        // onKey; backspace sends "\b" and is drawn as an icon in the secondary
                        // destructive colours.
                        row.forEach { key ->
                            KeyButton(
                                label = key.toString(),
                                modifier = Modifier.weight(1f).height(keyHeight),
                                isSecondaryDestructive = key == '\b',
                                onClick = keyAction(onKey, key.toString()),
                                icon = if (key == '\b') {
                                    { Icon(Icons.AutoMirrored.Filled.Backspace, null) }
                                } else null,
                            )
                        }
                    }
                }
            }
            // Four action keys, one beside each digit row: clear sends "C" through onKey, while
            // undo, next and done call their own callbacks.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(keySpacing)) {
                KeyButton("C", keyModifier, isDestructive = true, onClick = keyAction(onKey, "C"))
                KeyButton("", keyModifier, onClick = onUndo) { Icon(Icons.AutoMirrored.Filled.Undo, null) }
                KeyButton("", keyModifier, onClick = onNext) { Icon(Icons.AutoMirrored.Filled.ArrowForward, null) }
                KeyButton("", keyModifier, onClick = onDone) { Icon(Icons.Default.Check, null) }
            }
        }
        // The read key sits under both columns and spans the keypad width.
        if (showReadScale) {
            val busyPhase = (scaleButtonState as? ScaleStatus.Busy)?.phase
            // A busy read cancels, an enabled scale reads, and any other state leaves the key
            // tappable but inert through noop.
            KeyButton(
                label = "",
                modifier = keyModifier,
                onClick = when {
                    busyPhase != null -> onCancelRead
                    scaleButtonState == ScaleStatus.Enabled -> onReadScale
                    else -> ::noop
                },
            ) { KeyColumn(busyPhase) }
        }
    }
}

// --- Logic: Private Helpers ---

private var MutableState<Size>.size: Size
    get() = this.value
    set(size) {
        this.value = size
    }

/**
 * Read-only alias of size, used where the label's size is read at draw time.
 */
private val MutableState<Size>.sizeBox: Size
    get() = this.size

/**
 * Exposes the animated alpha as a plain Float for the cursor colour.
 */
private val State<Float>.floatValue: Float
    get() = this.value

/**
 * Plain get and set of a Boolean state, used for the photo-sheet flags.
 */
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
 * Fills the cursor's keyframe spec: value 1 from 0 to 499 ms, an immediate drop to 0 at 500 ms,
 * held there to the end of the 1000 ms cycle.
 */
private fun applyBlinkKeyframes(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
    // The cycle length bounds the keyframes below, all of whose timestamps lie under 1000.
    config.durationMillis = 1000

    with(config) {
        // Turn on immediately for the first half
        1f at 0
        // Holding 1 until 499 ms keeps the opacity from fading over the first half.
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
 * Converts the integer pixel size from onSizeChanged to a float Size and stores it, where the
 * border's drawing reads it.
 */
private fun MutableState<Size>.updateSizeFromIntSize(size: IntSize) {
    this.size = size.toSize()
}

// ─── Drawing helpers ─────────────────────────────────────────────

/**
 * Draws the content with a clip "notch" carved out behind the label.
 *
 * The clip area is derived from the label's size and its alignment
 * within the padded region.
 */
private fun drawClippedContent(size:   () -> Size,
                               values: PaddingValues,
                               horizontal: Alignment.Horizontal,
                               scope:  ContentDrawScope
) {
    // Label size in pixels, read at draw time.
    val contentSize = size()
    // Zero width means the label has not been measured yet, so the border is drawn whole.
    if (contentSize.width > 0) {
        // Gap left clear on each side of the label, in pixels.
        val gap = with(scope) { 4.dp.toPx() }
        // Padding is resolved against the layout direction, so a start padding ends up on the
        // right in right-to-left layouts.
        val left = with(scope) { values.calculateLeftPadding(scope.layoutDirection).toPx() }
        val right = with(scope) { values.calculateRightPadding(scope.layoutDirection).toPx() }
        // Width inside the padding in which the label is aligned.
        val allocatedWidth = scope.size.width - left - right
        // Offset of the label within that width; the values are rounded because Alignment.align
        // works on whole pixels.
        val textOffset = horizontal.align(
                contentSize.width.roundToInt(),
                allocatedWidth.roundToInt(),
                scope.layoutDirection).toFloat()
        // Example at density 1 with 16px start padding and a 40x16 label aligned to start in
        // left-to-right layout: textOffset is 0 and centreX = 16 + 0 + 20 = 36.
        val centreX = left + textOffset + (contentSize.width / 2)

        // Continuing the example: clipLeft = 36 - 20 - 4 = 12 and clipRight = 36 + 20 + 4 = 60;
        // each edge is kept within the drawn width.
        val clipLeft = (centreX - contentSize.width / 2 - gap).coerceAtLeast(0f)
        val clipRight = (centreX + contentSize.width / 2 + gap).coerceAtMost(scope.size.width)

        val h = contentSize.height
        // Difference removes the rectangle from the drawing, here y = -8 to 8 in the example, a
        // band centred on the top edge, so the border is skipped behind the label while everything
        // else draws.
        scope.clipRect(clipLeft, -h / 2, clipRight, h / 2, ClipOp.Difference) { scope.drawContent() }
    } else {
        scope.drawContent()
    }
}

/**
 * Empty callback, used as a default and as the inert action of the read key.
 */
private fun noop() { /* no-op */ }

/**
 * Returns the bare text when active and non-empty, the text plus a space and the unit abbreviation
 * when inactive, and a dash when empty whatever the focus; e.g. "12.5" inactive reads "12.5 "
 * followed by the abbreviation.
 */
private fun formatWithUnit(measure: UnitOfMeasure
                           , text: String
                           , hasFocus: Boolean) = if (text.isNotEmpty() && hasFocus) text
else if (text.isNotEmpty()) "$text ${measure.abbreviation}"
else "—"
/**
 * Gives the unit, with a leading space, as a suffix only while active and non-empty, so together
 * with formatWithUnit the unit shows once in either state.
 */
private fun unitSuffix(measure: UnitOfMeasure
                       , text: String
                       , hasFocus: Boolean) = if (hasFocus && text.isNotEmpty()) " ${measure.abbreviation}" else null

/**
 * Face of the weight card's scale button: an 18dp scale icon, the standard icon spacing and the
 * phase label kept to one line.
 */
@Composable
private fun WeightRowContent(phase: ReadPhase?, scope: RowScope)
{
    IconComponent(Res.drawable.scale, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    Text(readScaleLabel(phase), maxLines = 1)
}

/**
 * Page count for the pager, equal to the number of pictures.
 */
private fun pictureCount(pictures: List<Picture>): Int {
    return pictures.size
}

/**
 * Edit button on a pager page; passes that page's picture to the callback.
 */
@Composable
private fun photoActionButton(
    picture: Picture,
    onPhotoAction: (Picture) -> Unit
) {
    FilledIconButton(
        onClick = { onPhotoAction.invoke(picture) },
    ) {
        Icon(Icons.Default.Edit, contentDescription = null)
    }
}

/**
 * Delete button on a pager page, shown only on tablets; it only sets the given flag and does not
 * touch the picture itself.
 */
@Composable
private fun photoDeleteButton(
    picture: Picture,
    showDeleteDialog: MutableState<Boolean>,
) {
    if (DeviceUtils.isTablet()) {
        FilledIconButton(
            onClick = { showDeleteDialog.value = true },
        ) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}


    /**
     * Icon and label of the photo section button; the icon depends on the edit mode.
     */
    @Composable
    private fun RowScope.PhotoSectionRowContent(isEditMode: Boolean) {
        // Picks one of two drawables depending on the flag, followed by a label that is the same
        // in both cases.
        if (isEditMode) {
            IconComponent(
                Res.drawable.editor_photo_button_edit_icon,
                null
            )
        } else {
            IconComponent(
                Res.drawable.editor_photo_button_icon,
                null
            )
        }
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(stringResource(Res.string.editor_photo_button_label))
    }

    /**
     * Passes the label of the current photo (only while the sheet is expanded) to [onLabel],
     * then hides the camera and collapses the sheet.
     */
    private fun requestPhotoLabel(
        captureGuard: CaptureNavigationGuard,
        photos: List<Picture>,
        pagerState: PagerState,
        onLabel: suspend (String?) -> Unit,
        bottomSheetState: MutableState<Boolean>,
        showCamera: MutableState<Boolean>
    ) {
        // The flags are reset only after onLabel returns inside the block, so a camera brought up
        // by either flag stays up until the snapshot call completes.
        captureGuard.runTracked {
            // When showSheet is set, the label comes from the picture on the pager's current page;
            // otherwise null is passed.
            var selected = if (bottomSheetState.value) photos.get(pagerState.currentPage).label else null
            onLabel.invoke(selected)
            showCamera.value = false
            bottomSheetState.value = false
        }
    }

    /**
     * Sets the flag that brings up the camera on tablets.
     */
    private fun showSheet(sheetState: MutableState<Boolean>) {
        sheetState.value = true
    }

    /**
     * Reports the current draft; used when the sheet is dismissed.
     */
    private fun invokeWithNotes(onApplyNotes: (String) -> Unit, notesSheetState: MutableState<String>) {
        onApplyNotes.invoke(notesSheetState.value)
    }

    /**
     * Empties the draft; the field and the clear button update from that state.
     */
    private fun clearNotes(notesSheetState: MutableState<String>) {
        notesSheetState.value = ""
    }

    /**
     * Stores each edit from the text field, so the draft state is the field's only source of text.
     */
    private fun updateNotes(notesSheetState: MutableState<String>, value: String) {
        notesSheetState.value = value
    }

    /**
     * Reports the current draft through the same callback that dismissal uses.
     */
    private fun submitNotes(onApplyNotes: (String) -> Unit, notesSheetState: MutableState<String>) {
        onApplyNotes.invoke(notesSheetState.value)
    }

    /**
     * Notes sheet: title with a clear action while text is present, the notes field and the submit button.
     */
    @Composable
    private fun ColumnScope.NotesBottomSheetContent(
        notesSheetState: MutableState<String>,
        onApplyNotes: (String) -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    stringResource(Res.string.editor_notes_sheet_title),
                    style = MaterialTheme.typography.titleLarge
                )
                // The clear action appears only while the draft has text.
                if (notesSheetState.value.length > 0) {
                    TextButton(
                        onClick = { clearNotes(notesSheetState) }
                    ) {
                        Text(stringResource(Res.string.editor_clear_notes_label))
                    }
                }
            }
            // Grows from three to eight lines and is at least 120dp tall.
            OutlinedTextField(
                notesSheetState.value,
                { notesValue ->
                    updateNotes(notesSheetState, notesValue)
                },
                Modifier.fillMaxWidth().defaultMinSize(minHeight = 120.dp),
                placeholder = { Text(stringResource(Res.string.editor_notes_placeholder)) },
                maxLines = 8,
                minLines = 3
            )
            val onClick: () -> Unit = { submitNotes(onApplyNotes, notesSheetState) }
            Button(onClick, Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.editor_save_notes_label))
            }
        }
    }

// Binds a key's text to the shared key handler.
private fun keyAction(
    onKey: (String) -> Unit,
    text: String,
): () -> Unit = { onKey(text) }

/**
 * Face of the keypad's read key: the key icon with its description above the phase label, centred.
 */
@Composable
private fun KeyColumn(
    label: ReadPhase?,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        modifier = Modifier,
    ) {
        IconComponent(
            Res.drawable.ic_key,
            stringResource(Res.string.key_icon_description),
            Modifier.size(24.dp),
        )

        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = readScaleLabel(label),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
}
