/*
 * Drives a SigPlus signature pad. connect configures and enables the tablet, lays out Clear and
 * Accept hot spots and a message strip on the pad's LCD, then polls until Accept is tapped,
 * turning new pen points into screen coordinates for the callbacks. drawScreen repaints the LCD
 * through refresh, once at start and again on each Clear tap. setScreenSize should be called
 * before points arrive, since emitSamples scales by screenWidth and screenHeight, and the
 * rectangles are only sized once connect has read the LCD.
 */
package com.dortano.compose.tablet

import androidx.compose.ui.geometry.Offset
import co.touchlab.kermit.Logger
import com.topaz.sigplus.SigPlus
import java.awt.Font
import java.awt.Graphics2D
import java.awt.font.LineBreakMeasurer
import java.awt.font.TextAttribute
import java.awt.image.BufferedImage
import java.io.IOException
import java.text.AttributedString
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class TabletCanvas(private val tabletModel: String, private val signatureMessage: String) :
    TabletSurface {
    private val logger = Logger.withTag("JvmTabletState")
    /**
     * Holds 3.75 until connect replaces it with the tablet's logical width over height.
     */
    private val _aspectRatio = MutableStateFlow(3.75f)
    override val aspectRatio = _aspectRatio.asStateFlow()
    private var screenWidth = 0
    private var screenHeight = 0

    private var clearRect = Rect(0,0,0,0)
    private var acceptRect = Rect(0,0,0,0)
    private var messageRect = Rect(0,0,0,0)

    private val sigPlus = SigPlus()
    // size of the tablet's LCD
    private var displayWidth = 0
    private var displayHeight = 0



    override suspend fun connect(
        onStrokeDone: () -> Unit,
        onComplete: () -> Unit,
        onPoint: (Offset) -> Unit,
        onSample: (Offset) -> Unit
    ): Boolean {
        return try {
            sigPlus.setTabletModel(tabletModel)
            sigPlus.setTabletComPort("HID1")
            sigPlus.setTabletState(1)
            val logicalX = sigPlus.getTabletLogicalXSize()
            val logicalY = sigPlus.getTabletLogicalYSize()
            _aspectRatio.value = logicalX.toFloat()/logicalY
            // coroutineScope suspends until the polling loop ends (Accept or cancellation), so
            // connect only returns afterwards and then reports whether the tablet state is still
            // 1.
            coroutineScope {
                launch {
                    // Lay out the LCD: buttons in the top corners, the message along the bottom
                    val lcdSize = sigPlus.lcdGetLCDSize()
                    // The LCD size comes back packed: width in the low 16 bits, height in the high
                    // 16 bits.
                    displayWidth = lcdSize and 0xffff
                    displayHeight = (lcdSize shr 16) and 0xffff
                    // For a 320x160 LCD, the buttons are 80x32, Clear sits at (0,0), Accept at
                    // (240,0), and the message row at (0,128) spans 320x32.
                    val buttonWidth = displayWidth / 4
                    val rowHeight = displayHeight / 5
                    clearRect = Rect(0, 0, buttonWidth, rowHeight)
                    acceptRect = Rect(displayWidth - buttonWidth, 0, buttonWidth, rowHeight)
                    messageRect = Rect(0, displayHeight - rowHeight, displayWidth, rowHeight)
                    // hot spot 0 is Clear, hot spot 1 is Accept, both in LCD coordinates
                    sigPlus.keyPadClearHotSpotList()
                    sigPlus.keyPadAddHotSpot(0, 1, clearRect.x, clearRect.y, clearRect.width, clearRect.height)
                    sigPlus.keyPadAddHotSpot(1, 1, acceptRect.x, acceptRect.y, acceptRect.width, acceptRect.height)
                    refresh()
                    logger.d { "Tablet $tabletModel ready, LCD ${displayWidth}x$displayHeight" }

                    // Stream new pen points until Accept is tapped
                    var stroke = 0
                    var pointsSent = 0
                    while (isActive) {
                        // Accept is checked before Clear, so a tap on Accept ends the loop without
                        // reading more points in that pass.
                        if (sigPlus.keyPadQueryHotSpot(1) > 0) {
                            onComplete()
                            break
                        }
                        // drawScreen calls clearTablet, and the counters restart so streaming
                        // begins again at stroke 0.
                        if (sigPlus.keyPadQueryHotSpot(0) > 0) {
                            refresh()
                            stroke = 0
                            pointsSent = 0
                        }
                        val strokeCount = sigPlus.getNumberOfStrokes()
                        // Only the stroke at index stroke is read in each pass. For example, with
                        // 2 strokes, stroke 0 holding 10 points and pointsSent 4, points 4 to 9
                        // are emitted. Because a later stroke exists, stroke 0 is then closed with
                        // onStrokeDone and the index moves to 1.
                        if (stroke < strokeCount) {
                            val points = sigPlus.getNumPointsForStroke(stroke)
                            if (points > pointsSent) {
                                emitSamples(logicalX, logicalY, onPoint, onSample, stroke, pointsSent, points)
                                pointsSent = points
                            }
                            // The newest stroke stays open, since more points may still arrive; it
                            // is only closed once another stroke begins.
                            if (stroke < strokeCount - 1) {
                                onStrokeDone()
                                stroke++
                                pointsSent = 0
                            }
                        }
                        // The loop polls without delay, and yield lets other coroutines run and
                        // lets cancellation be seen.
                        yield()
                    }
                }
            }
            sigPlus.getTabletState() == 1
        } catch (e: IOException) {
            logger.e(e) { "Problem connecting Topaz tablet" }
            false
        }
    }

    /**
     * The LCD drawing runs off the caller's thread, on the IO dispatcher.
     */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        drawScreen()
    }


    private fun drawLabel(rect: Rect, text: String) {
        val image = BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB)
        val g: Graphics2D = image.createGraphics()
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, rect.width, rect.height)

        // The font is about 40% of the box height, for example 32 / 2.5 = 12.8, which rounds to
        // 13.
        val fontSize = (rect.height / 2.5).roundToInt()
        val font = Font("Arial", Font.PLAIN, fontSize)
        g.font = font
        g.color = java.awt.Color.BLACK
        drawCentered(g, text, Rect(0, 0, rect.width, rect.height))

        g.dispose()

        sigPlus.lcdWriteImage(
            0,
            2,
            rect.x,
            rect.y,
            rect.width,
            rect.height,
            image
        )
    }

    override fun setScreenSize(width: Int, height: Int) {
        screenWidth = width
        screenHeight = height
    }


    override fun disconnect() {
        sigPlus.setTabletState(0)
    }


    private fun drawScreen() {
        sigPlus.clearTablet()

        sigPlus.lcdRefresh(0, 0, 0, displayWidth, displayHeight)

        drawLabel(clearRect, "Clear")
        drawLabel(acceptRect, "Accept")

        val mergedMessageRect = messageRect
        // The buffer is three rows tall, so up to three wrapped lines fit.
        val imageHeight = mergedMessageRect.height * 3
        val mergedImage = BufferedImage(mergedMessageRect.width, imageHeight, BufferedImage.TYPE_INT_RGB)
        val g = mergedImage.createGraphics()
        val text = signatureMessage
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, mergedMessageRect.width, imageHeight)
        g.color = java.awt.Color.BLACK
        val frc = g.fontRenderContext
        val attrs = mapOf(TextAttribute.FAMILY to "Arial", TextAttribute.SIZE to 9)
        val attrStr = AttributedString(text, attrs)
        val iterator = attrStr.iterator
        val lineMeasurer = LineBreakMeasurer(iterator, frc)
        var y = 0f
        var lineCount = 0
        // The text wraps at the message width and stops after three lines. Each line is centred,
        // with y moved down by the ascent to its baseline before drawing, and by the descent plus
        // leading after it.
        while (lineMeasurer.position < iterator.endIndex && lineCount < 3) {
            lineCount += 1
            val layout = lineMeasurer.nextLayout(mergedMessageRect.width.toFloat())
            val x = (mergedMessageRect.width - layout.advance) / 2.0f
            y += layout.ascent
            layout.draw(g, x, y)
            y += layout.descent + layout.leading
        }
        logger.d { "lineCount: $lineCount" }
        g.dispose()
        sigPlus.lcdWriteImage(
            0,
            2,
            mergedMessageRect.x,
            // Move the image up so extra lines grow above the message area
            mergedMessageRect.y - ((lineCount - 1) * mergedMessageRect.height),
            mergedMessageRect.width,
            mergedMessageRect.height * lineCount,
            mergedImage
        )
    }
    
    private suspend fun emitSamples(logicalX: Int, logicalY: Int, onPoint: (Offset) -> Unit, onSample: (Offset) -> Unit, pointIndex: Int, start: Int, n: Int) {
        // The callbacks and the SigPlus point reads run on the Main dispatcher.
        withContext(Dispatchers.Main) {
            // pointIndex carries the stroke index, while start and n bound the points of that
            // stroke.
            for (i in start until n) {
                // Convert logical coords to screen coords by scaling to the canvas size
                val fx: Float = sigPlus.getPointXValue(pointIndex, i).toFloat() * screenWidth / logicalX
                val fy: Float = sigPlus.getPointYValue(pointIndex, i).toFloat() * screenHeight / logicalY
                val offset = Offset(fx, fy)
                // the first point of a stroke starts it, the rest extend it
                if (i == 0)
                    onPoint(offset)
                else
                    onSample(offset)
            }
        }
    }
}
