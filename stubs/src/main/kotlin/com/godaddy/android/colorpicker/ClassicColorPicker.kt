// Stand-in for the godaddy Compose colour picker (com.godaddy.android.colorpicker, not served by any
// registry here): a saturation/value square above a hue bar; pressing or dragging on either picks.
package com.godaddy.android.colorpicker

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/** A colour as hue (0..360), saturation, value and alpha (each 0..1). */
data class HsvColor(val hue: Float, val saturation: Float, val value: Float, val alpha: Float) {
    fun toColor(): Color = Color.hsv(hue, saturation, value, alpha)

    companion object {
        fun from(color: Color): HsvColor {
            val hsb = java.awt.Color.RGBtoHSB(
                (color.red * 255).toInt(), (color.green * 255).toInt(), (color.blue * 255).toInt(), null,
            )
            return HsvColor(hsb[0] * 360f, hsb[1], hsb[2], color.alpha)
        }
    }
}

@Composable
fun ClassicColorPicker(
    color: HsvColor,
    modifier: Modifier = Modifier,
    onColorChanged: (HsvColor) -> Unit,
) {
    val current by rememberUpdatedState(color)
    val onChanged by rememberUpdatedState(onColorChanged)
    // This picker has only the saturation/value square and the hue bar; the library's
    // ClassicColorPicker also draws an alpha bar unless showAlphaBar is false, whereas here alpha
    // is only carried over from the colour passed in.
    Column(modifier) {
        PickArea(Modifier.fillMaxWidth().aspectRatio(1f), { point, size ->
            onChanged(current.copy(saturation = point.x / size.width, value = 1f - point.y / size.height))
        }) {
            drawRect(Brush.horizontalGradient(listOf(Color.White, Color.hsv(color.hue, 1f, 1f))))
            drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            val mark = Offset(color.saturation * size.width, (1f - color.value) * size.height)
            drawCircle(Color.White, radius = 8.dp.toPx(), center = mark, style = Stroke(2.dp.toPx()))
            drawCircle(Color.Black, radius = 10.dp.toPx(), center = mark, style = Stroke(1.dp.toPx()))
        }
        Spacer(Modifier.height(12.dp))
        PickArea(Modifier.fillMaxWidth().height(24.dp), { point, size ->
            onChanged(current.copy(hue = point.x / size.width * 360f))
        }) {
            drawRect(Brush.horizontalGradient((0..6).map { Color.hsv(it * 60f % 360f, 1f, 1f) }))
            val x = color.hue / 360f * size.width
            drawRect(Color.Black, Offset(x - 2.dp.toPx(), 0f), Size(4.dp.toPx(), size.height), style = Stroke(1.dp.toPx()))
        }
    }
}

/** A canvas that reports every press and drag position, clamped inside it. */
@Composable
private fun PickArea(
    modifier: Modifier,
    onPick: (Offset, IntSize) -> Unit,
    draw: androidx.compose.ui.graphics.drawscope.DrawScope.() -> Unit,
) {
    fun pick(point: Offset, size: IntSize) = onPick(
        Offset(point.x.coerceIn(0f, size.width.toFloat()), point.y.coerceIn(0f, size.height.toFloat())),
        size,
    )
    Canvas(
        modifier
            .pointerInput(Unit) { detectTapGestures(onPress = { pick(it, size) }) }
            .pointerInput(Unit) { detectDragGestures { change, _ -> pick(change.position, size) } },
        onDraw = draw,
    )
}
