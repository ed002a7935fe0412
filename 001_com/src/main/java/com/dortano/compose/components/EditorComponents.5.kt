package com.dortano.compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.scale
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.math.roundToInt

// ─── Drawing helpers ─────────────────────────────────────────────

/**
 * Draws the content with a clip "notch" carved out behind the label.
 *
 * The clip area is derived from the label's size and its alignment
 * within the padded region.
 */
private fun drawClippedContent(size:   () -> Size,
                               values: PaddingValues,
                               horizontal: Alignment.Horizontal,
                               scope:  ContentDrawScope
) {
    val contentSize = size()
    // A zero width (label not measured or absent) draws the content with no notch.
    if (contentSize.width > 0) {
        val gap = with(scope) { 4.dp.toPx() }
        val left = with(scope) { values.calculateLeftPadding(scope.layoutDirection).toPx() }
        val right = with(scope) { values.calculateRightPadding(scope.layoutDirection).toPx() }
        val allocatedWidth = scope.size.width - left - right
        // align works in whole pixels, so both widths are rounded first.
        val textOffset = horizontal.align(
                contentSize.width.roundToInt(),
                allocatedWidth.roundToInt(),
                scope.layoutDirection).toFloat()
        val centreX = left + textOffset + (contentSize.width / 2)

        // Worked example at a density of 1: left padding 16, label width 40, offset 0 gives
        // centreX 36 and a clip from 12 to 60. Both ends stay inside the drawing width.
        val clipLeft = (centreX - contentSize.width / 2 - gap).coerceAtLeast(0f)
        val clipRight = (centreX + contentSize.width / 2 + gap).coerceAtMost(scope.size.width)

        val h = contentSize.height
        // ClipOp.Difference draws everywhere except this rect, so the label sits in a gap. The
        // rect spans -h/2 to h/2, centred on the top edge (y = 0).
        scope.clipRect(clipLeft, -h / 2, clipRight, h / 2, ClipOp.Difference) { scope.drawContent() }
    } else {
        scope.drawContent()
    }
}

private fun noop() { /* no-op */ }

/**
 * While focused, the raw text is shown without the unit so it can be edited. Empty text shows a
 * dash.
 */
private fun formatWithUnit(measure: UnitOfMeasure
                           , text: String
                           , hasFocus: Boolean) = if (text.isNotEmpty() && hasFocus) text
else if (text.isNotEmpty()) "$text ${measure.abbreviation}"
else "—"
/**
 * Gives the unit only when formatWithUnit leaves it off (focused, non-empty). Otherwise null.
 */
private fun unitSuffix(measure: UnitOfMeasure
                       , text: String
                       , hasFocus: Boolean) = if (hasFocus && text.isNotEmpty()) " ${measure.abbreviation}" else null

@Composable
private fun WeightRowContent(phase: ReadPhase, scope: RowScope)
{
    IconComponent(Res.drawable.scale, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    Text(readScaleLabel(phase), maxLines = 1)
}
