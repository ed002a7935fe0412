/*
 * Shows an editable list of quick words. The screen copies the view model's word flow into a local
 * list, and the drag-reorder callback rewrites that list in place. Each row is drawn through
 * QuickWordItemContent, and QuickWordEditDialog opens whenever selectedWord holds a word. Saving
 * goes back through saveQuickWord and then clears the selection, which closes the dialog.
 * QuickWordSetting is the row layout, with a drag handle, edit and delete buttons and
 * accessibility move actions, and it hides all of these when the row is not editable. moveWord is
 * the list-move helper the reorder callback uses.
 */
package com.dortano.compose.screens.quickwordsettings

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import com.dortano.compose.components.ConfirmButton
import com.dortano.compose.components.CancelButton
import com.dortano.compose.components.IconComponent
import com.dortano.compose.components.LabeledTextField
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.add_word
import com.dortano.compose.generated.resources.delete
import com.dortano.compose.generated.resources.description
import com.dortano.compose.generated.resources.drag_handle
import com.dortano.compose.generated.resources.edit
import com.dortano.compose.generated.resources.move_down
import com.dortano.compose.generated.resources.move_up
import com.dortano.compose.generated.resources.quick_words
import com.dortano.compose.generated.resources.shortcut
import com.dortano.compose.generated.resources.primaryActionDescription
import androidx.compose.material3.TextButton
import com.dortano.compose.session.ui.ReportTypingActivity
import com.dortano.compose.session.ui.detectKeyActivity
import com.dortano.compose.session.ui.rememberSessionActivityReporter
import com.dortano.core.model.QuickWord
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState
import org.jetbrains.compose.resources.stringResource

@Composable
fun QuickWordSettingsScreen(
    viewModel: QuickWordsViewModel,
    navigateBack: () -> Unit,
) {
    // Because the initial value is an empty list, no rows are shown until the flow emits.
    val quickWords = viewModel.quickWords.collectAsState(initial = emptyList())
    val canEdit = viewModel.canEdit.collectAsState()
    val lazyListState: LazyListState = rememberLazyListState()
    // This is a local copy of the list that drag reordering rewrites. It is seeded once here, and
    // the effect below replaces it whole each time the collected list changes, so a new emission
    // throws away any local order that differs from it.
    val words = remember { mutableStateOf(quickWords.value) }

    LaunchedEffect(quickWords.value) {
        words.value = quickWords.value
    }

    // The callback receives word ids as keys, so positions are found by id in the current local
    // list. For [A, B, C], dragging A onto C gives from 0 and to 2, and the list becomes [B, C,
    // A]. Only local state changes here.
    val reorderableLazyListState =
        rememberReorderableLazyListState(lazyListState) { from, to ->
            words.value =
                words.value.moveWord(
                    from = words.value.indexOfFirst { it.id == from.key },
                    to = words.value.indexOfFirst { it.id == to.key },
                )
        }

    // When this is non-null, the dialog at the end is shown for that word. The add button sets it,
    // and it is also passed down to each row.
    val selectedWord = remember { mutableStateOf<QuickWord?>(null) }

    ScreenScaffold(
        title = stringResource(Res.string.quick_words),
        navigateBack = navigateBack,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = lazyListState,
        ) {
            // Keying by id ties each row's state and drag identity to its word rather than its
            // position. Ids must be unique, because the lazy list rejects duplicate keys and the
            // reorder lookup finds only the first match.
            itemsIndexed(
                words.value,
                key = { _, quickWord -> quickWord.id },
            ) { index, quickWord ->
                ReorderableItem(
                    state = reorderableLazyListState,
                    key = quickWord.id,
                ) { isDragging ->
                    QuickWordItemContent(
                        word = quickWord,
                        viewModel = viewModel,
                        index = index,
                        isDragging = isDragging,
                        canEdit = canEdit,
                        words = words,
                        selectedWord = selectedWord,
                    )
                }
                // Dividers go only between rows, so none follows the last row and a single word
                // gets none.
                if (index < words.value.lastIndex) {
                    HorizontalDivider()
                }
            }
        }
        // The add button appears only while editing is allowed. It opens the dialog on whatever
        // draftQuickWord returns, so a new word goes through the same save path as an edited one.
        if (canEdit.value) {
            TextButton(onClick = { selectedWord.value = viewModel.draftQuickWord() }) {
                IconComponent(Res.drawable.add_word, null)
                Text(stringResource(Res.string.primaryActionDescription))
            }
        }
    }

    // Both save and dismiss set the selection back to null, which takes the dialog out of
    // composition.
    selectedWord.value?.let { word ->
        QuickWordEditDialog(
            word = word,
            onSave = { updated ->
                viewModel.saveQuickWord(updated)
                selectedWord.value = null
            },
            onDismiss = {
                selectedWord.value = null
            },
        )
    }
}

/**
 * Lays out one row: the drag handle, then the word filling the remaining width, then the edit and
 * delete buttons. When editable is false, only the text is shown and no accessibility actions are
 * offered.
 */
@Composable
fun QuickWordSetting(
    modifier: Modifier = Modifier,
    word: String,
    editable: Boolean = true,
    dragHandleModifier: Modifier,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
) {
    val moveUpActionLabel = stringResource(Res.string.move_up)
    val moveDownActionLabel = stringResource(Res.string.move_down)

    Row(
        modifier =
            modifier.semantics {
                // Screen-reader users get move up and move down actions in place of dragging. A
                // null callback drops its action, so a caller can leave out a move that does not
                // apply at that position.
                customActions =
                    if (editable) {
                        listOfNotNull(
                            onMoveUp?.let { moveUp ->
                                CustomAccessibilityAction(moveUpActionLabel) {
                                    moveUp()
                                    // Returning true reports the action as handled.
                                    true
                                }
                            },
                            onMoveDown?.let { moveDown ->
                                CustomAccessibilityAction(moveDownActionLabel) {
                                    moveDown()
                                    true
                                }
                            },
                        )
                    } else {
                        emptyList()
                    }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (editable) {
            // The caller's drag modifier goes only on this handle, so drags start from the icon.
            // minimumInteractiveComponentSize pads the handle to a usable touch target.
            Box(
                modifier = dragHandleModifier.minimumInteractiveComponentSize(),
                contentAlignment = Alignment.Center,
            ) {
                IconComponent(Res.drawable.drag_handle, null)
            }
        }
        // weight(1f) takes the width left over by the handle and buttons, which pushes the buttons
        // to the row's end.
        Text(
            text = word,
            modifier = Modifier.weight(1f),
        )
        if (editable) {
            TextButton(onClick = onEdit) {
                IconComponent(Res.drawable.edit, null)
                Text(stringResource(Res.string.edit))
            }
            TextButton(onClick = onDelete) {
                IconComponent(Res.drawable.delete, null)
                Text(stringResource(Res.string.delete))
            }
        }
    }
}

/**
 * Returns a moved copy and leaves the receiver untouched. The item is removed before it is
 * reinserted, so `to` indexes the shortened list: [A, B, C, D] with from 3 and to 1 removes D and
 * inserts it at 1, giving [A, D, B, C]. Both indices must lie in 0..lastIndex of the original
 * list, or removeAt or add throws IndexOutOfBoundsException.
 */
internal fun <T> List<T>.moveWord(from: Int, to: Int): List<T> {
    return toMutableList().apply {
        val item = removeAt(from)
        add(to, item)
    }
}

/**
 * Edits a copy of the given word in three text fields and passes the rebuilt word to onSave. It
 * does not clear the selection itself; the callbacks do that.
 */
@Composable
fun QuickWordEditDialog(
    word: QuickWord,
    onSave: (QuickWord) -> Unit,
    onDismiss: () -> Unit,
) {
    // The initial text is read only when each field state is first created. Null colors start as
    // empty fields, and because save reads the text back, they are saved as empty strings rather
    // than null.
    val translationText = rememberTextFieldState(word.text)
    val shortcutText = rememberTextFieldState(word.textColor.orEmpty())
    val contextText = rememberTextFieldState(word.backgroundColor.orEmpty())
    val sessionAction = rememberSessionActivityReporter()
    ReportTypingActivity(translationText, shortcutText, contextText)

    // id, locationId and orderKey are carried over unchanged, and only the three text fields are
    // editable. This is reached from the confirm button, the Enter key and the keyboard action.
    val save = {
        onSave(
            QuickWord(
                id = word.id,
                locationId = word.locationId,
                orderKey = word.orderKey,
                text = translationText.text.toString(),
                textColor = shortcutText.text.toString(),
                backgroundColor = contextText.text.toString(),
            ),
        )
    }

    // Tapping outside the dialog or pressing back calls onDismiss, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ConfirmButton(onClick = save)
        },
        modifier = Modifier.detectKeyActivity(sessionAction),
        dismissButton = { CancelButton(onDismiss) },
        title = { Text(stringResource(Res.string.description)) },
        text = {
            Column {
                // Remembered so the same requester stays attached across recompositions.
                val focusRequester = remember { FocusRequester() }
                TextField(
                    state = translationText,
                    modifier =
                        Modifier
                            .focusRequester(focusRequester)
                            .onPreviewKeyEvent { event ->
                                // Enter saves the word instead of reaching the field
                                if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                                    save()
                                    true
                                } else {
                                    // Other keys, and the Enter key-up event, pass through to the
                                    // field.
                                    false
                                }
                            },
                    onKeyboardAction = { save() },
                    lineLimits = TextFieldLineLimits.SingleLine,
                )
                // Keyed on Unit, this runs once each time the dialog enters composition and puts
                // the cursor in the first field. It runs after composition, so the requester is
                // already attached by then.
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                }
                // The field labeled shortcut is bound to shortcutText, which is read from and
                // saved to textColor.
                LabeledTextField(
                    label = stringResource(Res.string.shortcut),
                    state = shortcutText,
                )
                // This field, labeled description, edits backgroundColor through contextText.
                LabeledTextField(
                    label = stringResource(Res.string.description),
                    state = contextText,
                )
            }
        },
    )
}
