package com.dortano.compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.save
import com.dortano.compose.util.LocalWindow
import kotlinx.io.files.Path
import org.jetbrains.compose.resources.stringResource
import java.awt.FileDialog
import java.awt.Frame

/**
 * A Save button that asks where to save with the system's file dialog and hands the chosen path
 * to onPath; cancelling the dialog does nothing.
 */
@Composable
fun PathPicker(onPath: (Path) -> Unit, canSave: Boolean) {
    val window = LocalWindow.current
    Button(
        onClick = {
            val dialog = FileDialog(window as? Frame, null, FileDialog.SAVE)
            // Blocks until the user picks a file or cancels.
            dialog.isVisible = true
            val file = dialog.file
            val directory = dialog.directory
            dialog.dispose()
            if (file != null) onPath(Path(directory, file))
        },
        enabled = canSave,
    ) { Text(stringResource(Res.string.save)) }
}

/**
 * Shows a file's path (selectable, to copy it); nothing while the path is not known yet.
 */
@Composable
fun PathTitle(path: Path?) {
    if (path != null) {
        SelectionContainer {
            Text(
                path.toString(),
                modifier = Modifier.padding(end = 16.dp),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
    }
}
