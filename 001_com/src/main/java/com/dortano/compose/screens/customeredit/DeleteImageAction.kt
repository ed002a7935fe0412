package com.dortano.compose.screens.customeredit

import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

// Processes the image at [path] and always removes the file afterwards, also when processing fails.
internal suspend fun processImageThenDelete(
    fileSystem: FileSystem,
    path: Path,
    process: suspend (Path) -> Unit,
) {
    try {
        process(path)
    } finally {
        // With mustExist false, a missing file does not throw and replace an error from process.
        fileSystem.delete(path, false)
    }
}
