/*
 * Drives a Topaz SigPlus signature tablet and forwards its pen input to Compose-side callbacks.
 * awaitReady opens the tablet and, if that works, starts one polling coroutine (pollInput, then
 * setupLcd) that reads new stroke points every 100 ms. The coroutine scales the points into the
 * setBounds area and sends them to the setCallbacks handlers on the Main dispatcher. On models
 * whose name contains "LCD", the loop also draws Clear and Accept buttons and the
 * setSignatureMessage text, and reacts to taps on those buttons. All SDK calls run on
 * tabletContext, which by default admits one coroutine at a time.
 */
package com.dortano.compose.util

import androidx.compose.ui.geometry.Offset
import co.touchlab.kermit.Logger
import com.topaz.sigplus.SigPlus
import java.awt.Color
import java.awt.Font
import java.awt.font.LineBreakMeasurer
import java.awt.font.TextAttribute
import java.awt.image.BufferedImage
import java.text.AttributedString
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * JVM implementation of [TabletInput] using the Topaz SigPlus SDK.
 */
class TopazTabletController(
    private val tabletModel: String,
    private val tabletContext: CoroutineContext = Dispatchers.IO.limitedParallelism(1),
) : TabletInput {
    private val logger = Logger.withTag("JvmTabletState")
    /**
     * Holds 3.75 until a tablet connects; awaitReady then stores logicalX / logicalY, e.g. 3000 /
     * 800 = 3.75.
     */
    private val aspectRatioState = MutableStateFlow(3.75f)
    override val aspectRatioFlow: StateFlow<Float> = aspectRatioState.asStateFlow()

    private val connectionState = MutableStateFlow<TabletConnection>(TabletConnection.Connecting)
    override val connectionFlow: StateFlow<TabletConnection> = connectionState.asStateFlow()

    /**
     * Target size for pen points set by setBounds; while both are 0, notifyPoints maps every point
     * to the origin.
     */
    private var scaleX = 0
    private var scaleY = 0
    /**
     * Screen areas as (x, y, width, height) in LCD pixels; they stay all zero unless setupLcd sees
     * an LCD model.
     */
    private var clearRect = Position(0, 0, 0, 0)
    private var acceptRect = Position(0, 0, 0, 0)
    private var textRect = Position(0, 0, 0, 0)
    private val sigPlus = SigPlus()

    private var lcdWidth = 0
    private var lcdHeight = 0

    /**
     * Only read by resetDisplay, so a new message appears at the next setup or Clear.
     */
    private var pendingText: String? = null

    private var onClear: (() -> Unit)? = null
    private var onAccept: (() -> Unit)? = null
    private var onPenDown: ((Offset) -> Unit)? = null
    private var onPenMove: ((Offset) -> Unit)? = null
    private var onPenUp: (() -> Unit)? = null

    /**
     * SupervisorJob keeps one failed polling job from cancelling the scope, so a later awaitReady
     * can still launch a new one.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + tabletContext)
    private var job: Job? = null

    override fun setCallbacks(onClear: () -> Unit, onAccept: () -> Unit, onPenDown: (Offset) -> Unit, onPenMove: (Offset) -> Unit, onPenUp: () -> Unit) {
        this.onClear = onClear
        this.onAccept = onAccept
        this.onPenDown = onPenDown
        this.onPenMove = onPenMove
        this.onPenUp = onPenUp
    }

    /**
     * The Connecting state is published before the context switch, so observers see it while an
     * older poll is still being cancelled.
     */
    override suspend fun awaitReady() {
        connectionState.value = TabletConnection.Connecting

        withContext(tabletContext) {
            // Cancel any existing polling loop before searching for the tablet
            job?.cancel()

            var logicalX = 0
            var logicalY = 0

            try {
                sigPlus.setTabletModel(tabletModel)
                sigPlus.setTabletComPort("HID1")
                sigPlus.setTabletState(1)

                // A state other than 1 after requesting 1 is treated as no tablet, and the method
                // returns without starting a poll.
                if (sigPlus.getTabletState() != 1) {
                    logger.w { "Topaz tablet $tabletModel not found" }
                    connectionState.value = TabletConnection.NotConnected
                    return@withContext
                }
                logicalX = sigPlus.tabletLogicalXSize
                logicalY = sigPlus.tabletLogicalYSize
            } catch (e: Exception) {
                logger.e(e) { "Problem connecting Topaz tablet" }
                // Puts the tablet back to state 0 so a half-opened connection is not left behind.
                closeTablet()
                connectionState.value = TabletConnection.NotConnected
                return@withContext
            }

            aspectRatioState.value = logicalX.toFloat() / logicalY
            connectionState.value = TabletConnection.Connected

            // Launched in the class scope rather than the caller's, so polling outlives this
            // suspend call.
            job = scope.launch {
                pollInput(this, logicalX, logicalY)
            }
        }
    }

    /**
     * Sorts failures by source: callback errors are rethrown unchanged, cancellation propagates,
     * and any other SDK exception counts as a lost connection.
     */
    private suspend fun pollInput(scope: CoroutineScope, logicalX: Int, logicalY: Int) {
        try {
            setupLcd(logicalX, logicalY)
        } catch (e: WrappedException) {
            // Failures inside callbacks are not connection problems; rethrow the original error
            throw e.cause!!
        } catch (e: CancellationException) {
            // Without this clause the Exception clause below would report a normal cancellation as
            // a lost connection.
            throw e
        } catch (e: Exception) {
            // If the job was cancelled while the SDK threw, this throws the cancellation instead
            // of marking the tablet NotConnected.
            scope.ensureActive()
            logger.w(e) { "Lost connection to Topaz tablet" }
            closeTablet()
            connectionState.value = TabletConnection.NotConnected
        }
    }

    private fun closeTablet() {
        try {
            sigPlus.setTabletState(0)
        } catch (e: Exception) {
            logger.i(e) { "Problem closing Topaz tablet" }
        }
    }

    /**
     * Runs a user callback on Main and wraps its non-cancellation exceptions in WrappedException,
     * so pollInput can tell them apart from tablet errors.
     */
    private suspend fun invokeOnMain(block: () -> Unit) {
        try {
            withContext(Dispatchers.Main) {
                block()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw WrappedException(e)
        }
    }

    /**
     * Returns only after Accept, or by throwing. The two counters mark the next stroke and the
     * next point inside it that the callbacks have not yet seen.
     */
    private suspend fun setupLcd(logicalX: Int, logicalY: Int) {
        var currentStrokeIndex = 0
        var currentPointIndex = 0

        if (tabletModel.contains("LCD")) {
            sigPlus.setLCDCaptureMode(2)
            lcdWidth = sigPlus.getTabletLCDXSize()
            lcdHeight = sigPlus.getTabletLCDYSize()
            // Example: a 320x80 LCD gives buttons 64x40 at x = 256, Clear on top and Accept below,
            // and a 256x13 text strip at y = 67.
            val buttonWidth = lcdWidth / 5
            val buttonHeight = lcdHeight / 2
            val buttonLeft = lcdWidth - buttonWidth

            sigPlus.lcdSetWindow(0, 0, buttonLeft, lcdHeight)

            // The signature area is everything to the left of the button column.
            sigPlus.keyPadSetSigWindow(1, 0, 0, buttonLeft, lcdHeight)
            sigPlus.keyPadAddHotSpot(0, 1, buttonLeft, 0, buttonWidth, buttonHeight)
            sigPlus.keyPadAddHotSpot(1, 1, buttonLeft, buttonHeight, buttonWidth, buttonHeight)

            clearRect = Position(buttonLeft, 0, buttonWidth, buttonHeight)
            acceptRect = Position(buttonLeft, buttonHeight, buttonWidth, buttonHeight)
            val textHeight = lcdHeight / 6
            textRect = Position(0, lcdHeight - textHeight, buttonLeft, textHeight)
            resetDisplayAsync()
        }

        while (true) {
            if (sigPlus.keyPadQueryHotSpot(0) > 0) {
                resetDisplayAsync()
                // resetDisplay has just called clearTablet, so the counters restart at zero with
                // it.
                currentStrokeIndex = 0
                currentPointIndex = 0
                invokeOnMain { onClear?.invoke() }
                continue
            }
            if (sigPlus.keyPadQueryHotSpot(1) > 0) {
                // Flushes every stroke in full, including the last one, because no later poll
                // follows Accept.
                val finalStrokeCount = sigPlus.getNumberOfStrokes()
                while (currentStrokeIndex < finalStrokeCount) {
                    val finalNumPoints = sigPlus.getNumPointsForStroke(currentStrokeIndex)
                    emitStrokePoints(logicalX, logicalY, currentStrokeIndex, currentPointIndex, finalNumPoints)
                    invokeOnMain { onPenUp?.invoke() }
                    currentStrokeIndex++
                    currentPointIndex = 0
                }
                invokeOnMain { onAccept?.invoke() }
                break
            }

            val strokeCount = sigPlus.getNumberOfStrokes()
            // The last stroke may still be in progress, so only the strokes before it are sent whole;
            // the last one is sent incrementally below.
            while (!(currentStrokeIndex + 1 >= strokeCount)) {
                val numPoints = sigPlus.getNumPointsForStroke(currentStrokeIndex)
                emitStrokePoints(logicalX, logicalY, currentStrokeIndex, currentPointIndex, numPoints)
                invokeOnMain { onPenUp?.invoke() }
                currentStrokeIndex++
                currentPointIndex = 0
            }
            // For the stroke that may still be in progress, only the points that arrived since the
            // last poll are sent. Example: with 12 points and 8 already sent, points 8 to 11 are
            // emitted.
            val numPoints = sigPlus.getNumPointsForStroke(currentStrokeIndex)
            if (numPoints > currentPointIndex) {
                emitStrokePoints(logicalX, logicalY, currentStrokeIndex, currentPointIndex, numPoints)
                currentPointIndex = numPoints
            }
            delay(100.milliseconds)
        }

        // Clear the display to get rid of the Accept button.
        try {
            // Runs after the loop exits, so it happens only on Accept and not on an error.
            sigPlus.lcdRefresh(0, 0, 0, lcdWidth, lcdHeight)
        } catch (e: Exception) {
            logger.i(e) { "Problem clearing Topaz tablet after Accept" }
        }
    }

    /**
     * Reads the points on the tablet context first, then hands them to Main in one callback batch
     * rather than switching context once per point.
     */
    private suspend fun emitStrokePoints(logicalX: Int, logicalY: Int, strokeIndex: Int, fromPointIndex: Int, toPointIndex: Int) {
        val points = (fromPointIndex until toPointIndex).map { pointIndex ->
            Pair(sigPlus.getPointXValue(strokeIndex, pointIndex), sigPlus.getPointYValue(strokeIndex, pointIndex))
        }
        invokeOnMain { notifyPoints(points, logicalX, logicalY, fromPointIndex) }
    }

    private fun notifyPoints(
        points: List<Pair<Int, Int>>,
        logicalX: Int,
        logicalY: Int,
        startIndex: Int,
    ) {
        // The point with overall index 0 in a stroke starts it. Example: logicalX 2000 and scaleX
        // 500 turn x = 1000 into 250.
        points.forEachIndexed { i, (x, y) ->
            val scaledPoint = Offset(x.toFloat() * scaleX / logicalX, y.toFloat() * scaleY / logicalY)

            if (startIndex + i == 0) onPenDown?.invoke(scaledPoint)
            else onPenMove?.invoke(scaledPoint)
        }
    }

    /**
     * Public entry that moves the redraw onto tabletContext; calling it from the polling loop
     * keeps the same serialized context.
     */
    suspend fun resetDisplayAsync() {
        withContext(tabletContext) {
            resetDisplay()
        }
    }
    /**
     * Runs clearTablet, blanks the whole LCD, then redraws both buttons and the message. The
     * buttons are drawn after the blanking, so they survive it.
     */
    private fun resetDisplay() {
        // Redraws the LCD with the Clear and Accept buttons and the pending message.
        sigPlus.clearTablet()

        // Clear and rebuild the entire LCD
        sigPlus.lcdRefresh(0, 0, 0, lcdWidth, lcdHeight)
        drawButton(clearRect, "Clear")
        drawButton(acceptRect, "Accept")
        pendingText?.let { drawWrappedText(textRect, it) }
    }

    private fun drawButton(buttonRect: Position, text: String) {
        val img = BufferedImage(buttonRect.width, buttonRect.height, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()

        g.color = Color.WHITE
        g.fillRect(0, 0, buttonRect.width, buttonRect.height)

        // Font height is 40% of the button height, e.g. a 40 px button gets a 16 pt font.
        val fontSize = (buttonRect.height / 2.5).roundToInt()
        g.font = Font("Arial", Font.PLAIN, fontSize)

        g.color = Color.BLACK
        g.drawCenteredText(text, Position(0, 0, buttonRect.width, buttonRect.height))

        g.dispose()

        // The image is sent at the button's own LCD position and size.
        sigPlus.lcdWriteImage(0, 2, buttonRect.x, buttonRect.y, buttonRect.width, buttonRect.height, img)
    }

    /**
     * Wraps the text to at most three lines of the strip width and centers each line horizontally.
     * Extra text past the third line is dropped.
     */
    private fun drawWrappedText(buttonRect: Position, txt: String) {
        // The image has room for three lines, each as tall as the strip.
        val paragraphHeight = buttonRect.height * 3
        val img = BufferedImage(buttonRect.width, paragraphHeight, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()

        g.color = Color.WHITE
        g.fillRect(0, 0, buttonRect.width, paragraphHeight)

        g.color = Color.BLACK

        val frc = g.fontRenderContext

        // Define font attributes instead of a Font object
        val attrs = mapOf(
            TextAttribute.FAMILY to "Arial",
            TextAttribute.SIZE to 9
        )

        val attributed = AttributedString(txt, attrs)
        val iterator = attributed.iterator

        val measurer = LineBreakMeasurer(iterator, frc)
        var currentLine = 0
        var currentY = 0.0f

        while (measurer.position < iterator.endIndex) {
            if (currentLine < 3) {
                currentLine++
                val layout = measurer.nextLayout(buttonRect.width.toFloat())
                // Half the unused width goes on each side of the line.
                val x = (buttonRect.width - layout.advance) / 2f
                val y = currentY + layout.ascent
                layout.draw(g, x, y)

                currentY = y + layout.descent + layout.leading
            } else {
                break
            }
        }

        logger.d { "lineCount: $currentLine" }

        g.dispose()

        // The block grows upward from the strip. Example: two lines with a 13 px strip at y = 67
        // are written at y = 54 with height 26.
        sigPlus.lcdWriteImage(
            0,
            2,
            buttonRect.x,
            buttonRect.y - (currentLine - 1) * buttonRect.height,
            buttonRect.width,
            buttonRect.height * currentLine,
            img
        )
    }

    override fun setBounds(scaleX: Int, scaleY: Int) {
        this.scaleX = scaleX
        this.scaleY = scaleY
    }

    /**
     * Stored only; the LCD shows it at the next resetDisplay.
     */
    override fun setSignatureMessage(message: String?) {
        pendingText = message
    }

    /**
     * Polling continues after this call, but the null handlers turn each callback invocation into
     * a no-op until setCallbacks is called again.
     */
    override fun reset() {
        onClear = null
        onAccept = null
        onPenDown = null
        onPenMove = null
        onPenUp = null
    }
}
