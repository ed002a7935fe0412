/*
 * Builds one row of the reorderable quick word list as a fixed-height QuickWordSetting. Its drag,
 * delete, edit and move events go to small callback objects. These callbacks act on this row's
 * word through the shared controller and the shared words and selectedWord states, so rows built
 * with the same states see each other's changes.
 */
package com.dortano.compose.screens.quickwordsettings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.core.model.QuickWord
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * index is this row's position in words.value and decides which move callbacks the row gets.
 */
internal class QuickWordSettingsContent(
    private val word: QuickWord,
    private val reorderState: ReorderableCollectionItemScope,
    private val controller: QuickWordsViewModel,
    private  val index: Int,
    private val isDragging: State<Boolean>,
    private val words: MutableState<List<QuickWord>>,
    private val selectedWord: MutableState<QuickWord?>
){

    @Composable
    fun Content() {
        Column() {
            // editable follows isDragging. In a three-item list, row 0 gets no move-up callback
            // and row 2 gets no move-down callback.
            QuickWordSetting(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(88.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                word = word.text,
                editable = isDragging.value,
                dragHandleModifier = with(reorderState) {
                    // When a drag on this handle stops, the current order of words is sent to the
                    // view model.
                    Modifier.draggableHandle(
                        onDragStopped = DeleteWordAction(controller, word, words)
                    )
                },
                onDelete = RemoveWordAction(controller,word),
                onEdit = SelectWordAction(selectedWord,word),
                onMoveUp = if (index > 0) MoveUpAction(controller,word,index,words) else null,
                onMoveDown = if (index < words.value.lastIndex) MoveDownAction(controller,word,index,words) else null
            )
        }

    }

}
