/*
 * Renders an icon button that, on click, calls PdfSaver to save "bill.pdf" using the window from
 * LocalContextProvider and a composition-bound coroutine scope, passing onSave along.
 */
package com.dortano.compose.components

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.awt.ComposeWindow
import com.dortano.compose.format.LocalContextProvider
import com.dortano.compose.format.PdfSaver
import kotlinx.coroutines.CoroutineScope

@Composable
fun SavePdfIconButton(onSave: (ByteArray) -> Unit) {
    val context = LocalContextProvider.current
    // Work launched in this scope is cancelled when the button leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on all three inputs, so the handler is rebuilt when the window, scope or callback
    // changes.
    val onClick: () -> Unit = remember(context, scope, onSave) { { savePdf(context, scope, onSave) } }
    IconButton(onClick = onClick, content = SavePdfIconButtonContent.icon)
}

private fun savePdf(context: ComposeWindow, scope: CoroutineScope, onSave: (ByteArray) -> Unit) {
    PdfSaver.save("bill.pdf", context, scope, onSave)
}
