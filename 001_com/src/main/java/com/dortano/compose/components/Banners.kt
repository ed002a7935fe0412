package com.dortano.compose.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Whether the content below may be changed by the current user; Banners provides it.
 */
val LocalCanEdit: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Puts a read-only notice above content the user may not change, and tells the content through
 * LocalCanEdit. The content is emitted directly, so its layout modifiers apply to the caller's
 * column. Like CancelButton, the notice is fixed English text.
 */
@Composable
fun Banners(isCanEdit: Boolean, content: @Composable () -> Unit) {
    if (!isCanEdit) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
            shape = MaterialTheme.shapes.small,
        ) {
            Text("Only an owner or admin can change this.", Modifier.padding(12.dp))
        }
    }
    CompositionLocalProvider(LocalCanEdit provides isCanEdit, content = content)
}
