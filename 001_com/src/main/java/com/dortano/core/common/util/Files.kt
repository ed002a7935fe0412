/*
 * Bridges kotlinx.io paths to java.io and java.nio to copy a file and to watch a folder. copyFile
 * streams one file into another after creating the destination's folder. watchFolder registers a
 * WatchService for created entries and polls it on the IO dispatcher every 500 ms while the
 * coroutine stays active. It passes each new entry that is a regular file to the callback, in
 * event order.
 */
package com.dortano.core.common.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.io.buffered
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import java.io.File
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.TimeUnit

fun toFile(path: Path): File = File(path.toString())

/** Copies [source] to [destination], making the destination's folder if needed. */
fun FileSystem.copyFile(source: Path, destination: Path) {
    destination.parent?.let { createDirectories(it) }
    source(source).buffered().use { input ->
        sink(destination).buffered().use { output -> output.transferFrom(input) }
    }
}

/**
 * Watches [folder] until the calling coroutine is cancelled and calls [onFile] with each file
 * that appears in it.
 */
suspend fun FileSystem.watchFolder(folder: Path, onFile: suspend (Path) -> Unit) {
    val directory = toFile(folder).toPath()
    withContext(Dispatchers.IO) {
        directory.fileSystem.newWatchService().use { watcher ->
            directory.register(watcher, StandardWatchEventKinds.ENTRY_CREATE)
            while (currentCoroutineContext().isActive) {
                val key = watcher.poll(500, TimeUnit.MILLISECONDS) ?: continue
                for (event in key.pollEvents()) {
                    val name = event.context() as? java.nio.file.Path ?: continue
                    val file = Path(folder, name.toString())
                    if (metadataOrNull(file)?.isRegularFile == true) onFile(file)
                }
                // Without reset the key stops queuing events, so the folder would go quiet.
                key.reset()
            }
        }
    }
}
