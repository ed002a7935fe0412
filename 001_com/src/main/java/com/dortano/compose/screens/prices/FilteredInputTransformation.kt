package com.dortano.compose.screens.prices

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer

/**
 * An [InputTransformation] that passes each changed chunk of text through [trimNumeric].
 *
 * A chunk that comes back shorter replaces the original chunk in the buffer. If any chunk is
 * rejected, all changes are reverted and [onRefused] is called with `true`; otherwise it is
 * called with `false`.
 *
 * @param onRefused  Called with `true` when the last change was rejected, `false` otherwise.
 */
internal class FilteredInputTransformation(
    private val onRefused: (Boolean) -> Unit
) : InputTransformation {

    override fun TextFieldBuffer.transformInput() {
        var anyInvalid = false

        // Walk changes in reverse so indices remain valid as we mutate the buffer.
        for (i in changes.changeCount - 1 downTo 0) {
            val chunkRange = changes.getRange(i)
            // The range indexes the buffer after the edit, so the chunk is the newly inserted
            // text.
            val chunk = asCharSequence().subSequence(chunkRange.start, chunkRange.end)

            // A null result rejects the edit. Otherwise the result is the text to keep.
            val keepLen = trimNumeric(chunk)

            when {
                // Rejected — revert everything and signal the caller.
                keepLen == null -> {
                    anyInvalid = true
                    revertAllChanges()
                    // After the revert the remaining change ranges no longer match the buffer, so
                    // the loop stops here.
                    break
                }
                // The filtered text differs in length — put it in place of the chunk.
                keepLen.length != chunk.length -> {
                    replace(chunkRange.start, chunkRange.end, keepLen)
                }
            }
        }

        // Called on every edit, so a later accepted edit clears a previous refusal.
        onRefused(anyInvalid)
    }
}
