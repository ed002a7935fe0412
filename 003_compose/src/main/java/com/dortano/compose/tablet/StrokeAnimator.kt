/*
 * Lays out the LCD signing area, its two hot-spot button rectangles and a pen strip once, then
 * runs a polling loop over canvas.keyMapping. Progress is kept in two counters: the current stroke
 * index and how many of its points were already passed to canvas.drawStroke. Each tick therefore
 * draws only points that are new since the last tick. The layout values are written into canvas
 * fields before the loop starts.
 */
package com.dortano.compose.tablet

import kotlinx.coroutines.delay

/**
 * Sets up the LCD signature window and its two hot-spot buttons (when the
 * tablet model has an LCD), then polls the tablet every 100 ms: new stroke
 * points are drawn as they arrive, the first button triggers [onStrokeDone]
 * and the second triggers [onComplete] and ends the loop.
 */
internal class StrokeAnimator(
    private val canvas: TabletCanvas,
    private val onStrokeDone: () -> Unit,
    private val onComplete: () -> Unit,
    private val sampleX: Int,
    private val sampleY: Int,
    private val onPoint: (Any?) -> Unit,
    private val onSample: (Any?) -> Unit,
) {
    suspend fun animate() {
        // itStroke is the index of the stroke still being drawn; itCount is how many of its points
        // were already handed to drawStroke.
        var itStroke = 0
        var itCount = 0

        if (canvas.model.contains("LCD")) {
            canvas.keyMapping.setLCDCaptureMode(2)
            canvas.lcdXSize = canvas.keyMapping.getTabletLCDXSize()
            canvas.lcdYSize = canvas.keyMapping.getTabletLCDYSize()

            // The right fifth of the width becomes a button column split into two equal halves;
            // e.g. an 800x480 canvas gives a 160-wide column at x=640 with 240-high buttons,
            // leaving 640 wide for signing.
            val btnVertWidth = canvas.width / 5
            val btnVertBtnHeight = canvas.height / 2

            canvas.keyMapping.lcdSetWindow(0, 0, canvas.width - btnVertWidth, canvas.height)
            canvas.keyMapping.keyPadSetSigWindow(
                1, 0, 0, canvas.width - btnVertWidth, canvas.height)
            canvas.keyMapping.keyPadAddHotSpot(0, 1, canvas.width - btnVertWidth, 0,
                btnVertWidth, btnVertBtnHeight)
            canvas.keyMapping.keyPadAddHotSpot(1, 1, canvas.width - btnVertWidth, btnVertBtnHeight,
                btnVertWidth, btnVertBtnHeight)

            canvas.buttonTop =
                Rect(canvas.width - btnVertWidth, 0, btnVertWidth, btnVertBtnHeight)
            canvas.buttonBottom =
                Rect(canvas.width - btnVertWidth, btnVertBtnHeight, btnVertWidth,
                    btnVertBtnHeight)

            // The pen strip is the bottom sixth of the signing area, e.g. 80 high at y=400 on a
            // 480-high canvas.
            val penStripHeight = canvas.height / 6
            canvas.strip =
                Rect(0, canvas.height - penStripHeight, canvas.width - btnVertWidth,
                    penStripHeight)

            canvas.awaitReady()
        }

        while (true) {
            // Hot spot 0 is checked first, so a press on it wins over hot spot 1 in the same tick.
            val buttonPress = canvas.keyMapping.keyPadQueryHotSpot(0)
            if (buttonPress > 0) {
                canvas.awaitReady()
                onStrokeDone()
                // Poll again right away, without the pause below.
                continue
            } else {
                val buttonPressB = canvas.keyMapping.keyPadQueryHotSpot(1)
                if (buttonPressB > 0) {
                    onComplete()
                    canvas.keyMapping.lcdRefresh(0, 0, 0, canvas.width, canvas.height)
                    break
                }

                val count = canvas.keyMapping.getNumberOfStrokes()
                // Every stroke before the last one reported is finished, so its points from
                // itCount up to its full count are passed, and the counter resets for the next
                // stroke.
                while (itStroke + 1 < count) {
                    val primary = canvas.keyMapping.getNumPointsForStroke(itStroke)
                    canvas.drawStroke(sampleX, sampleY, onPoint, onSample, itStroke, itCount,
                        primary)
                    itCount = 0
                    itStroke++
                }

                // The last stroke may still be growing, so only its new points are passed; e.g.
                // with 12 points and itCount 8, drawStroke gets 8 and 12, and itCount becomes 12.
                val primary = canvas.keyMapping.getNumPointsForStroke(itStroke)
                if (primary > itCount) {
                    canvas.drawStroke(sampleX, sampleY, onPoint, onSample, itStroke, itCount,
                        primary)
                    itCount = primary
                }
            }

            // Pause for 100 ms before the next poll tick.
            delay(100)
        }
    }
}
