/*
 * Wraps one quick-word row in a Surface that lifts while the row is dragged. It passes the word,
 * the shared list and selection states, the view model and this reorderable item scope to
 * QuickWordSettingsContent, which draws the content.
 */
package com.dortano.compose.screens.quickwordsettings

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.dortano.compose.theme.isDarkTheme
import com.dortano.core.model.QuickWord
import sh.calvin.reorderable.ReorderableCollectionItemScope

@Composable
internal fun ReorderableCollectionItemScope.QuickWordItemContent(
    word: QuickWord,
    viewModel: QuickWordsViewModel,
    index: Int,
    isDragging: Boolean,
    canEdit: State<Boolean>,
    words: MutableState<List<QuickWord>>,
    selectedWord: MutableState<QuickWord?>,
) {
    // Animates between 0 and 8 dp instead of jumping, so picking up and dropping a row eases in
    // and out.
    val elevation by animateDpAsState(if (isDragging) 8.dp else 0.dp)
    val darkTheme = MaterialTheme.isDarkTheme()
    // In dark theme the shadow is removed, and only tonal elevation shows the lift.
    Surface(
        tonalElevation = elevation,
        shadowElevation = if (darkTheme) 0.dp else elevation,
    ) {
        QuickWordSettingsContent(
            word = word,
            reorderState = this,
            controller = viewModel,
            index = index,
            isDragging = canEdit,
            words = words,
            selectedWord = selectedWord,
        ).Content()
    }
}
