/*
 * Renders a form that creates or edits one category held by CategoryEditViewModel, recomposing
 * from each value its state flow emits. Three saveable text field states are seeded from the
 * loaded category, and their text reaches the view model only through saveCategory when the submit
 * button is pressed, so edits stay local until then. Editing the name clears any name error.
 * Delete and submit are disabled while the state reports busy, and a navigateBack flag in the
 * state makes the screen call its navigateBack callback.
 */
package com.dortano.compose.screens.category

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.maxLength
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.Banners
import com.dortano.compose.components.LocalCanEdit
import com.dortano.compose.components.LabeledTextField
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.description
import com.dortano.compose.generated.resources.label
import com.dortano.compose.generated.resources.notes
import com.dortano.compose.generated.resources.submit
import kotlinx.coroutines.flow.drop
import org.jetbrains.compose.resources.stringResource

/**
 * Screen for creating or editing a category.
 */
@Composable
fun CategoryScreen(
    viewModel: CategoryEditViewModel,
    navigateBack: () -> Unit,
) {
    // collectAsState yields a State, and every read of state.value during composition subscribes
    // the screen, so each new emission recomposes the parts that read it.
    val state = viewModel.state.collectAsState()
    // Key by category id so the fields are re-initialised when another category is loaded.
    val categoryId = state.value.category?.id
    // The initializer runs only on first composition or when categoryId changes; with no category
    // loaded (a new category) the field starts as empty text.
    val nameState = rememberSaveable(categoryId, saver = TextFieldState.Saver) {
        TextFieldState(state.value.category?.name ?: "")
    }
    val descriptionState = rememberSaveable(categoryId, saver = TextFieldState.Saver) {
        TextFieldState(state.value.category?.textColor ?: "")
    }
    val notesState = rememberSaveable(categoryId, saver = TextFieldState.Saver) {
        TextFieldState(state.value.category?.backgroundColor ?: "")
    }

    // Clear the name error as the user edits the name field
    LaunchedEffect(nameState) {
        // drop(1) skips the value snapshotFlow emits immediately on collection, so clearError
        // fires only after a real edit and not on first composition or after a restore.
        snapshotFlow { nameState.text }
            .drop(1)
            .collect { viewModel.clearError() }
    }

    ScreenScaffold(
        title = stringResource(Res.string.label),
        navigateBack = navigateBack,
        actions = {
            if (state.value.category != null && state.value.canEdit) {
                IconButton(onClick = viewModel::deleteCategory, enabled = !state.value.busy) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        },
    ) {
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Banners(state.value.canEdit) {
                SpacedColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    OutlinedTextField(
                        state = nameState,
                        readOnly = !LocalCanEdit.current,
                        label = {
                            val nameError = state.value.nameError
                            if (nameError != null) {
                                Text(stringResource(nameError))
                            } else {
                                Text(stringResource(Res.string.label))
                            }
                        },
                        isError = state.value.nameError != null,
                        inputTransformation = InputTransformation.maxLength(50),
                        lineLimits = TextFieldLineLimits.SingleLine,
                    )
                    LabeledTextField(
                        stringResource(Res.string.description),
                        descriptionState,
                    )
                    LabeledTextField(
                        stringResource(Res.string.notes),
                        notesState,
                    )
                }
            }
            // Without edit rights the submit button and its spacer are left out entirely, not just
            // disabled.
            if (state.value.canEdit) {
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        viewModel.saveCategory(
                            name = nameState.text.toString(),
                            description = descriptionState.text.toString(),
                            notes = notesState.text.toString(),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.value.busy,
                ) {
                    Text(stringResource(Res.string.submit))
                }
            }
        }
    }

    // Keyed on the flag, the effect restarts whenever it changes, and the check inside stops it
    // from navigating while the flag is false, including on first composition.
    LaunchedEffect(state.value.navigateBack) {
        if (state.value.navigateBack) {
            navigateBack()
        }
    }
}
