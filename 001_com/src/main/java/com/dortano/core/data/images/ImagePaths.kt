package com.dortano.core.data.images

import ca.gosyer.appdirs.AppDirs
import com.dortano.core.common.AppConfig
import java.io.File
import kotlin.uuid.Uuid
import kotlinx.io.files.Path

/** A new file name in the app's image cache, for a picture about to be taken or copied. */
fun AppConfig.getImagePath(): Path {
    val folder = File(cacheDir.toString(), "images").also { it.mkdirs() }
    return Path(File(folder, "${Uuid.random()}.jpg").path)
}

/** A new file name in the app's image cache, for an image about to be drawn, such as a signature. */
fun randomImagePath(appDirs: AppDirs): Path {
    val folder = File(appDirs.getUserCacheDir(), "images").also { it.mkdirs() }
    return Path(File(folder, "${Uuid.random()}.jpg").path)
}
