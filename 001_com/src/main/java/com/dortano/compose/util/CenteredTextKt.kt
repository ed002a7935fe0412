/*
 * Draws text centred in a box. For example, a width of 100 and text 40 wide starts at x + 30, and
 * ascent moves the baseline down.
 */
package com.dortano.compose.util

import java.awt.Graphics2D

internal fun Graphics2D.drawCenteredText(text: String, box: Position) {
    box.run {
        val fontMetrics = this@drawCenteredText.getFontMetrics(this@drawCenteredText.font)
        val height = fontMetrics.height
        val width = fontMetrics.stringWidth(text)
        drawString(
            text,
            box.x + (box.width - width) / 2,
            box.y + (box.height - height) / 2 + fontMetrics.ascent
        )
    }
}
