/*
 * Builds a clipped box whose content can be zoomed and panned, keeping scale, offsets and measured
 * size in four remembered states. Two pointer-input handlers write these states: a transform
 * detector for pinch and drag, and a scroll handler for wheel zoom. Both clamp offsets to half the
 * size gained from scaling. The content reads the current values through a scope object built on
 * each recomposition.
 */
package com.dortano.compose.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

@Composable
internal fun ZoomableBox(
    modifier: Modifier = Modifier,
    minScale: Float = 0.1f,
    maxScale: Float = 10f,
    content: @Composable ZoomableBoxScope.() -> Unit
) {
    // Content starts untransformed. Size stays zero until the first layout reports it, so until
    // then every offset bound is 0.
    val scale = remember { mutableStateOf(1f) }
    val offsetX = remember { mutableStateOf(0f) }
    val offsetY = remember { mutableStateOf(0f) }
    val size = remember { mutableStateOf(IntSize.Zero) }

    Box(
        modifier = modifier
            .clip(RectangleShape)
            .onSizeChanged { newSize ->
                size.setSize(newSize)
            }
            .pointerInput(Unit) {
                // The rotation value is discarded.
                detectTransformGestures { centroid: Offset, pan: Offset, zoom: Float, _: Float ->
                    applyTransform(
                        minScale,
                        maxScale,
                        scale,
                        size,
                        offsetX,
                        offsetY,
                        centroid,
                        pan,
                        zoom)
                }
            }
            .pointerInput(Unit) {
                // Each pointerInput runs its own coroutine, so the scroll loop runs alongside the
                // transform detector.
                awaitPointerEventScope {
                    ZoomGestureHandler(minScale, maxScale, scale, size, offsetX, offsetY)
                }
            }
    ) {
        // Reading the states here subscribes the content to them, so any change to scale or offset
        // recomposes it with a new scope.
        ZoomableBoxScopeImpl(scale.getScale(), offsetX.getOffsetX(), offsetY.getOffsetY()).content()
    }
}

internal fun MutableState<Float>.getScale(): Float {
    return this.value
}

internal fun MutableState<Float>.getOffsetX(): Float {
    return this.value
}

internal fun MutableState<Float>.getOffsetY(): Float {
    return this.value
}

private fun MutableState<IntSize>.setSize(value: IntSize) {
    this.value = IntSize(value.width, value.height)
}

internal fun MutableState<Float>.setScale(value: Float) {
    this.value = value
}

internal fun MutableState<IntSize>.getSize(): IntSize {
    return this.value
}

internal fun MutableState<Float>.setOffsetX(value: Float) {
    this.value = value
}

internal fun MutableState<Float>.setOffsetY(value: Float) {
    this.value = value
}

private fun applyTransform(
    minScale: Float,
    maxScale: Float,
    scale: MutableState<Float>,
    size: MutableState<IntSize>,
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>,
    centroid: Offset,
    pan: Offset,
    zoom: Float
) {
    // The pinch factor multiplies the scale before clamping: with the defaults, scale 8 and zoom 2
    // give 16, which is clamped to 10.
    scale.setScale(max(minScale, min(scale.getScale() * zoom, maxScale)))

    // Keep the panned content within the bounds of the scaled box
    val maxWidth = max(0f, size.getSize().width * (scale.getScale() - 1) / 2)
    // The pan is added before clamping: width 300 at scale 3 gives a bound of 300, so an offset of
    // 250 plus a pan of 80 becomes 300.
    offsetX.setOffsetX(max(-maxWidth, min(maxWidth, offsetX.getOffsetX() + pan.x)))
    val maxHeight = max(0f, size.getSize().height * (scale.getScale() - 1) / 2)
    offsetY.setOffsetY(max(-maxHeight, min(maxHeight, offsetY.getOffsetY() + pan.y)))
}
