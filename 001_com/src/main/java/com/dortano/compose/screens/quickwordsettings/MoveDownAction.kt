/*
 * Callback that gives reorderQuickWord this word's id and the list moveWord builds from
 * words.value, which is read at invoke time.
 */
package com.dortano.compose.screens.quickwordsettings

import androidx.compose.runtime.MutableState
import com.dortano.core.model.QuickWord

internal class MoveDownAction(
    private val controller: QuickWordsViewModel,
    private val word: QuickWord,
    private val index: Int,
    private val words: MutableState<List<QuickWord>>
) : () -> Unit {
    override fun invoke() {
        // The content creates this action only while index is below lastIndex, so in a three-item
        // list the largest index here is 1.
        controller.reorderQuickWord(
            word.id,
            words.value.moveWord(index, index + 1)
        )
    }
}
