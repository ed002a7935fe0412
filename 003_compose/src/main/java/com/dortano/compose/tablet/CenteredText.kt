package com.dortano.compose.tablet

import java.awt.Graphics2D

/**
 * Draws [text] centered within [rect] on [graphics]. The previously active
 * color is NOT restored — the caller should set the desired paint color
 * before invoking this method.
 */
public fun drawCentered(graphics: Graphics2D, text: String, rect: Rect) {
    val metrics = graphics.getFontMetrics(graphics.font)
    val textWidth = metrics.stringWidth(text)
    val textHeight = metrics.height
    // Text wider than the rect overflows both sides equally.
    val x = rect.x + (rect.width - textWidth) / 2
    // drawString positions the baseline, so ascent shifts the centered line box down.
    val y = rect.y + (rect.height - textHeight) / 2 + metrics.ascent
    graphics.drawString(text, x, y)
}
