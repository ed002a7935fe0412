package com.dortano.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Editor layout: the form on the left with the camera panel under it while [showCameraPanel]
 * holds, and the side panel (the keypad) on the right. The form is told whether the camera panel
 * is hidden, so it can offer its own photo action then.
 */
@Composable
fun EditorScaffold(
    modifier: Modifier = Modifier,
    showCameraPanel: Boolean,
    content: @Composable (Modifier, Boolean) -> Unit,
    bottomContent: @Composable (Modifier) -> Unit,
    photoPanel: @Composable (Modifier) -> Unit,
    onKeypadToggle: (Boolean) -> Unit,
) {
    Row(modifier = modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            content(Modifier.fillMaxWidth(), !showCameraPanel)
            if (showCameraPanel) bottomContent(Modifier.fillMaxWidth().height(240.dp))
        }
        photoPanel(Modifier.width(320.dp).fillMaxHeight())
    }
}
