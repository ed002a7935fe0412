package com.dortano.compose.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import kotlinx.io.files.Path
import com.dortano.core.data.images.getImagePath

fun createBitmap(
    width: Int,
    height: Int,
    color: Color
): ImageBitmap {
    // The result is a width-by-height bitmap filled entirely with color.
    val bitmap = ImageBitmap(width, height)
    val canvas = Canvas(bitmap)
    val paint = Paint().apply {
        this.color = color
    }
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    return bitmap
}

@Composable
fun rememberRandomImagePath(): Path {
    val appConfig = LocalAppConfig.current
    // remember has no key, so the path is picked once and kept across recompositions, even if
    // LocalAppConfig later changes.
    return remember { appConfig.getImagePath() }
}
