/*
 * Saves a Compose ImageBitmap as a JPEG on the IO dispatcher, creating missing parent folders
 * first. The bitmap becomes an AWT image and is redrawn into an opaque RGB copy, because JPEG
 * stores no alpha channel.
 */
package com.dortano.compose.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import com.dortano.core.common.util.toFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

suspend fun saveJpeg(
    bitmap: ImageBitmap,
    path: Path,
) = withContext(Dispatchers.IO) {
    val image = bitmap.toAwtImage()
    val file = toFile(path)
    file.parentFile?.mkdirs()
    val opaque = copyImage(image)
    // ImageIO.write returns false when no writer accepts the image, and check turns that into an
    // IllegalStateException.
    check(ImageIO.write(opaque, "jpg", file)) { "No appropriate writer was found" }
}

// Copies the image into an RGB image without an alpha channel.
suspend fun copyImage(source: BufferedImage): BufferedImage = withContext(Dispatchers.IO) {
    val result = BufferedImage(
        source.width,
        source.height,
        BufferedImage.TYPE_INT_RGB
    )
    result.graphics.drawImage(source, 0, 0, null)
    result
}
