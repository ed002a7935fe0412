package com.dortano.compose.components.camera

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.delay
import org.jetbrains.skia.Image as SkiaImage

/**
 * Shows the camera's latest snapshot, fetching a new one every [SNAPSHOT_INTERVAL_MS] while shown.
 */
@Composable
fun SnapshotPreview(
    modifier: Modifier,
    cameraState: SnapshotCameraState,
    backgroundColor: Color,
) {
    LaunchedEffect(cameraState) {
        while (true) {
            cameraState.refresh()
            delay(SNAPSHOT_INTERVAL_MS)
        }
    }
    val bytes = cameraState.snapshotData.value
    val bitmap = remember(bytes) { bytes?.let { runCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() } }
    Box(modifier.background(backgroundColor), contentAlignment = Alignment.Center) {
        if (bitmap != null) Image(bitmap, contentDescription = null)
    }
}

/**
 * A camera that offers a stream: the preview is drawn from its snapshots, as no stream decoder is
 * at hand; a tap asks for a retry.
 */
@Composable
fun StreamPreview(
    streamUrl: String,
    modifier: Modifier,
    onRetry: () -> Unit,
    cameraState: SnapshotCameraState,
) {
    SnapshotPreview(modifier.clickable { onRetry() }, cameraState, Color.Transparent)
}

private const val SNAPSHOT_INTERVAL_MS = 1000L
