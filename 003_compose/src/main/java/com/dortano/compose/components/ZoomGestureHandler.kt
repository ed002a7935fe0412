/*
 * Handles scroll events for the zoomable box. Each scroll change moves the shared scale state,
 * then pulls the shared offsets back within the bounds allowed at the new scale.
 */
package com.dortano.compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

// Zooms on scroll events and re-clamps the current offsets to the new scale
internal suspend fun AwaitPointerEventScope.ZoomGestureHandler(
    minScale: Float,
    maxScale: Float,
    scale: MutableState<Float>,
    size: MutableState<IntSize>,
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>,
) {
    // The loop never exits on its own, so it runs until its coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Scroll) {
            event.changes.forEach {
                // Each unit of vertical scroll changes the scale by 0.1, so a scale of 1 with a
                // delta of 1 becomes 1.1, clamped to the range from minScale to maxScale.
                scale.setScale(max(minScale, min(scale.getScale() + it.scrollDelta.y * 0.1f, maxScale)))
                // The bound is half the extra width gained by scaling, so width 200 at scale 2
                // gives 100. At scale 1 or below the bound is 0, which pins the offset to 0.
                val maxWidth = max(0f, size.getSize().width * (scale.getScale() - 1) / 2)
                offsetX.setOffsetX(max(-maxWidth, min(maxWidth, offsetX.getOffsetX())))
                val maxHeight = max(0f, size.getSize().height * (scale.getScale() - 1) / 2)
                offsetY.setOffsetY(max(-maxHeight, min(maxHeight, offsetY.getOffsetY())))
            }
        }
    }
}
