/*
 * Shows an icon button that lets the user save the file stored under the given key. A click opens
 * an AWT save dialog and copies that file to the chosen location. The click action is built from
 * the settings, the context provider and a coroutine scope, all read from the composition.
 */
package com.dortano.compose.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Publish
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import co.touchlab.kermit.Logger
import com.dortano.compose.format.LocalContextProvider
import com.dortano.core.model.FileKey
import java.awt.FileDialog
import java.io.File
import java.io.FilenameFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SharePicture(key: FileKey) {
    // The `!!` throws if no settings were provided, so this composable has to be placed under a
    // provider of LocalSettings.
    val settings = LocalSettings.current!!
    val context = LocalContextProvider.current
    val scope = rememberCoroutineScope()
    // The remember keys cover everything the lambda captures, so changing the key rebuilds the
    // action; without them it would keep copying the first key's file.
    val action: () -> Unit = remember(context, scope, settings, key) {
        {
            val fileDialog = FileDialog(context, "Save image as JPEG", FileDialog.SAVE).apply {
                filenameFilter = FilenameFilter { _, name ->
                    name.endsWith(".jpg") || name.endsWith(".jpeg") // accept both .jpg and .jpeg
                }
                // This only pre-fills the suggested name; the user can still type any name.
                file = "image.jpg"
            }

            // The dialog blocks while shown, so it is shown and handled off the UI thread
            scope.launch(Dispatchers.IO) {
                fileDialog.isVisible = true
                fileDialog.dispose()
                // The chosen file and directory are read after dispose; a null file means the user
                // cancelled, and nothing is written.
                val file = fileDialog.file
                if (file != null) {
                    val dir = fileDialog.directory
                    Logger.d { "Saving file: $dir/$file" }

                    val outFile = if (dir != null) {
                        File(dir, file)
                    } else {
                        // With no directory, the bare name resolves against the process working
                        // directory.
                        File(file)
                    }

                    val image = settings.getFile(key)

                    // Passing true overwrites any existing file at the chosen path.
                    image.copyTo(outFile, true)
                }
            }
        }
    }
    IconButton(action) {
        Icon(Icons.Default.Publish, "Share")
    }
}
