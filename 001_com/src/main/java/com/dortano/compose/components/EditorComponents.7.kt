package com.dortano.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.editor_clear_notes_label
import com.dortano.compose.generated.resources.editor_notes_placeholder
import com.dortano.compose.generated.resources.editor_notes_sheet_title
import com.dortano.compose.generated.resources.editor_photo_button_edit_icon
import com.dortano.compose.generated.resources.editor_photo_button_icon
import com.dortano.compose.generated.resources.editor_photo_button_label
import com.dortano.compose.generated.resources.editor_save_notes_label
import com.dortano.core.model.Picture

object EditorComponents {

    /**
     * Icon and label of the photo section button; the icon depends on the edit mode.
     */
    @Composable
    private fun RowScope.PhotoSectionRowContent(isEditMode: Boolean) {
        // Edit mode swaps only the icon. The label stays the same in both modes.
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
        // Uses the standard Material gap between a button's icon and its label.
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
        captureGuard.runTracked {
            // The label is read only while the sheet is expanded, and otherwise null is passed.
            // While it is expanded, photos must hold an entry for the current pager page, or the
            // lookup throws.
            var selected = if (isExpanded(bottomSheetState)) photos.get(pagerState.currentPage).label else null
            // onLabel suspends, and the camera and sheet stay as they are until it returns. They
            // are only hidden afterwards.
            onLabel.invoke(selected)
            setShowPanel(showCamera, false)
            setExpanded(bottomSheetState, false)
        }
    }

    private fun showSheet(sheetState: MutableState<Boolean>) {
        setBooleanState(sheetState, true)
    }

    private fun invokeWithNotes(onApplyNotes: (String) -> Unit, notesSheetState: MutableState<String>) {
        onApplyNotes.invoke(getStringState(notesSheetState))
    }

    private fun clearNotes(notesSheetState: MutableState<String>) {
        // Setting the notes to the empty string also hides the clear button in the sheet title.
        setStringState(notesSheetState, "")
    }

    private fun updateNotes(notesSheetState: MutableState<String>, value: String) {
        setStringState(notesSheetState, value)
    }

    private fun submitNotes(onApplyNotes: (String) -> Unit, notesSheetState: MutableState<String>) {
        onApplyNotes.invoke(getStringState(notesSheetState))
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
                // The clear action appears only while notes hold text. Clearing them empties the
                // state, so the button disappears on the next recomposition.
                if (getStringState(notesSheetState).length > 0) {
                    TextButton(
                        onClick = { clearNotes(notesSheetState) }
                    ) {
                        Text(stringResource(Res.string.editor_clear_notes_label))
                    }
                }
            }
            // The field starts at three lines and grows with its text up to eight. Beyond that it
            // scrolls instead of growing further.
            OutlinedTextField(
                getStringState(notesSheetState),
                { notesValue ->
                    updateNotes(notesSheetState, notesValue)
                },
                Modifier.fillMaxWidth().defaultMinSize(minHeight = 120.dp),
                placeholder = { Text(stringResource(Res.string.editor_notes_placeholder)) },
                maxLines = 8,
                minLines = 3
            )
            // Submits whatever the field holds at click time, including an empty string. The sheet
            // state is not cleared here.
            val onClick: () -> Unit = { submitNotes(onApplyNotes, notesSheetState) }
            Button(onClick, Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.editor_save_notes_label))
            }
        }
    }
}
