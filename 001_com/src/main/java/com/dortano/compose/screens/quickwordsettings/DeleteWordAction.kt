/*
 * Callback that, when invoked, gives reorderQuickWord this word's id and whatever words.value
 * holds at that moment, not at construction.
 */
package com.dortano.compose.screens.quickwordsettings

import androidx.compose.runtime.MutableState
import com.dortano.core.model.QuickWord

internal class DeleteWordAction(
    private val controller: QuickWordsViewModel,
    private val word: QuickWord,
    private val words: MutableState<List<QuickWord>>
) : () -> Unit {
    override fun invoke() {
        controller.reorderQuickWord(word.id, words.value)
    }
}
