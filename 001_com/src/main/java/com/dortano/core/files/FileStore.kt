package com.dortano.core.files

import com.dortano.core.common.AppConfig
import com.dortano.core.model.FileKey
import dev.zacsweers.metro.Inject
import java.io.File

/** The device's image store: captured pictures, each a file named by its key. */
interface FileStore {
    fun fileFor(key: FileKey): File
}

/** The image store as a folder in the app's cache. */
@Inject
class JvmFileStore(private val config: AppConfig) : FileStore {
    override fun fileFor(key: FileKey): File = File(File(config.cacheDir.toString(), "images"), key.name)

    fun getFile(key: FileKey): File = fileFor(key)
}
