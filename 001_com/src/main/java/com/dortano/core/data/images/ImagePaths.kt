package com.dortano.core.data.images

import com.dortano.core.common.AppConfig
import java.io.File
import kotlin.uuid.Uuid
import kotlinx.io.files.Path

/** A new file name in the app's image cache, for a picture about to be taken or copied. */
fun AppConfig.getImagePath(): Path {
    val folder = File(cacheDir.toString(), "images").also { it.mkdirs() }
    return Path(File(folder, "${Uuid.random()}.jpg").path)
}
