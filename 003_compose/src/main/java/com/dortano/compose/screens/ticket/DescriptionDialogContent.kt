/*
 * Shows an editable one-line description with a grid of quick-word buttons under it. The caller
 * owns descriptionState, and both typing and button taps write into it. Each button replaces the
 * field's current selection with its word, so the selection left by typing decides where the word
 * lands. Pressing Done sends the current text to onSubmit.
 */
package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortano.core.model.QuickWord

@Composable
fun DescriptionDialogContent(
    onSubmit: (String) -> Unit,
    tickets: List<QuickWord>,
    descriptionState: MutableState<TextFieldValue>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // onValueChange stores the whole TextFieldValue, including the selection, because
        // TextInsertAction reads that selection to find where to insert.
        OutlinedTextField(
            value = descriptionState.value,
            onValueChange = { updateText(descriptionState, it) },
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = submitText(onSubmit, descriptionState),
            singleLine = true,
        )

        // One button per ticket, colored from the ticket's hex color strings
        LazyVerticalGrid(
            columns = GridCells.Adaptive(120.dp),
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys come from QuickWord.id, so ids must be unique across tickets for the lazy grid.
            items(
                count = tickets.size,
                key = { index -> ticketKey(tickets[index]) },
            ) { index ->
                val ticket = tickets[index]
                val title = ticket.text
                // Default to theme surface if not set
                val containerColor =
                    ticket.backgroundColor?.toLongOrNull(16)?.let { Color(it) }
                        ?: MaterialTheme.colorScheme.surface
                val contentColor =
                    ticket.textColor?.toLongOrNull(16)?.let { Color(it) }
                        ?: MaterialTheme.colorScheme.onSurface
                // The click handler is a function object that holds the word and the shared state.
                // It reads the state only when clicked.
                Button(
                    onClick = TextInsertAction(title, descriptionState),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = containerColor,
                            contentColor = contentColor,
                        ),
                ) { DescriptionTextItem(title) }
            }
        }
    }
}

/**
 * The text is read when Done is pressed, not when the field is composed, so it includes any quick
 * words inserted since then.
 */
private fun submitText(
    onSubmit: (String) -> Unit,
    state: MutableState<TextFieldValue>,
): KeyboardActions =
    KeyboardActions(
        onDone = {
            onSubmit(state.value.text)
        },
    )

private fun updateText(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    state.value = value
}

private fun ticketKey(ticket: QuickWord): Any {
    return ticket.id
}

/**
 * Puts a quick word into the description in place of the selection, with the cursor after it.
 */
private class TextInsertAction(
    private val text: String,
    private val state: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val value = state.value
        // A backward selection has start greater than end, so both ends are ordered first. For
        // example, "abcd" with selection (3,1) becomes range 1..3. Inserting "X" gives "aXd" with
        // the cursor at 2.
        val start = minOf(value.selection.start, value.selection.end)
        val end = maxOf(value.selection.start, value.selection.end)
        // With a collapsed selection, start equals end, so the word is inserted at the cursor and
        // nothing is removed.
        state.value = TextFieldValue(
            text = value.text.replaceRange(start, end, text),
            selection = TextRange(start + text.length),
        )
    }
}

/** A quick word's text on its button, on one line. */
@Composable
private fun DescriptionTextItem(text: String) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
