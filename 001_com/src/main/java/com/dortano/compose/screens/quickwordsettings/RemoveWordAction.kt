/*
 * Callback that asks the view model to delete this word by passing the whole QuickWord to
 * deleteQuickWord.
 */
package com.dortano.compose.screens.quickwordsettings

import com.dortano.core.model.QuickWord

internal class RemoveWordAction(
    private val controller: QuickWordsViewModel,
    private val word: QuickWord
) : () -> Unit {
    override fun invoke() {
        controller.deleteQuickWord(word)
    }
}
