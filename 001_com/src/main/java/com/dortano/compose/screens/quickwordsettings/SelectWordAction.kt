/*
 * Callback that marks this word for editing by writing it into the shared selectedWord state.
 */
package com.dortano.compose.screens.quickwordsettings

import androidx.compose.runtime.MutableState
import com.dortano.core.model.QuickWord

internal class SelectWordAction(
    private val selectedWord: MutableState<QuickWord?>,
    private val word: QuickWord
) : () -> Unit {
    override fun invoke() {
        selectedWord.value = word
    }
}
