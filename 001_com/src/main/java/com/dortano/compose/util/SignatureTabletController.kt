package com.dortano.compose.util

import androidx.compose.ui.geometry.Offset

import co.touchlab.kermit.Logger

import com.WacomGSS.STU.ITabletHandler
import com.WacomGSS.STU.Protocol.Capability
import com.WacomGSS.STU.Protocol.EncodingMode
import com.WacomGSS.STU.Protocol.InkingMode
import com.WacomGSS.STU.Protocol.PenData
import com.WacomGSS.STU.Protocol.ProtocolHelper
import com.WacomGSS.STU.Protocol.Rectangle
import com.WacomGSS.STU.STUException
import com.WacomGSS.STU.Tablet
import com.WacomGSS.STU.TlsDevice
import com.WacomGSS.STU.UsbDevice

import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [TabletInput] backend for Wacom STU signature pads. Draws Clear and Accept buttons on the pad's
 * screen, hit-tests pen reports against them and forwards strokes in the signing area to the
 * callbacks, mapped to view coordinates.
 */
internal class SignatureTabletController(
    private val ioContext: CoroutineContext = Dispatchers.IO.limitedParallelism(1),
) : TabletInput {
    private val logger = Logger.withTag("WacomTabletState")

    private val _aspectRatio = MutableStateFlow(1.6f)
    override val aspectRatioFlow: StateFlow<Float> = _aspectRatio.asStateFlow()

    private val _connection = MutableStateFlow<TabletConnection>(TabletConnection.Connecting)
    override val connectionFlow: StateFlow<TabletConnection> = _connection.asStateFlow()

    @Volatile private var inProximity = false   // pen is down in the signing area, mid-stroke
    @Volatile private var buttonHit = false     // pen touched one of the two buttons and hasn't been lifted yet
    @Volatile private var wasHovering = false   // a stroke has been drawn since the last clear
    @Volatile private var acceptTriggered = false // Accept was pressed; ignore all further pen data
    private val penReportCount = AtomicInteger()
    private var sessionStarted = false
    @Volatile private var sdkUnavailable = false

    // View size that pen positions are mapped to, set via setBounds().
    @Volatile private var viewWidth = 0
    @Volatile private var viewHeight = 0

    // Where on the physical tablet the two buttons and message live, set once connected.
    private var clearArea = Position(0, 0, 0, 0)
    private var acceptArea = Position(0, 0, 0, 0)
    private var messageArea = Position(0, 0, 0, 0)

    // The part of the tablet screen used for signing (everything except the buttons),
    // used to map tablet pixels to view pixels.
    private var signingArea = Position(0, 0, 1, 1)

    private val tablet = Tablet()
    private val eventRelay = TabletEventRelay(::onPenData, ::onTabletError)

    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val ioScope = CoroutineScope(SupervisorJob() + ioContext)
    private var connected = false
    @Volatile private var connectionLost = false // set by the handler; forces a reconnect on the next awaitReady()
    private var capability: Capability? = null
    @Volatile private var message: String? = null
    private var onClearPressed: (() -> Unit)? = null
    private var onAcceptPressed: (() -> Unit)? = null
    private var onPenDown: ((Offset) -> Unit)? = null
    private var onPenMove: ((Offset) -> Unit)? = null
    private var onPenUp: (() -> Unit)? = null

    // Pre-rendered, encoded display frames for the connected device: the overlay is re-rendered
    // when the message changes (see setSignatureMessage), the blank frame never is.
    private var overlayImage: ByteArray? = null
    private var blankImage: ByteArray? = null
    private var encodingMode: EncodingMode? = null

    override suspend fun awaitReady() {
        _connection.value = TabletConnection.Connecting
        withContext(ioContext) {
            // The fast path only restarts the session. A full rediscovery runs on first use, after
            // a reported error, or when the open connection fails.
            if (reconnectIfLost()) {
                // Don't overwrite a state the error handler may have set in the meantime;
                // only a connect that still looks plain gets promoted to Connected.
                _connection.compareAndSet(TabletConnection.Connecting, TabletConnection.Connected)
            } else {
                _connection.value = TabletConnection.NotConnected
            }
        }
    }

    /**
     * Ensures the tablet connection and stream session are alive.
     * Called on the controller's single-threaded IO dispatcher.
     */
    private fun reconnectIfLost(): Boolean {
        if (connected && !connectionLost && tablet.isConnected) {
            try {
                startSession()
                return true
            } catch (e: STUException) {
                // The connection still looked open but the tablet failed; fall through to a full reconnect.
                logger.w(e) { "Wacom tablet stopped responding, reconnecting" }
            }
        }
        return connectToDevice()
    }

    /**
     * Forcefully disconnects any existing connection and starts a fresh discovery/connect cycle.
     * Blocking -- must be called on [ioContext].
     */
    private fun connectToDevice(): Boolean {
        if (connected) {
            try {
                tablet.disconnect()
            } catch (e: Exception) {
                logger.i(e) { "Problem disconnecting Wacom tablet" }
            }
            // Cleared even if disconnect threw, so the rescan below always starts from a
            // disconnected state.
            connected = false
        }

        try {
            // A null device list is treated as no devices found.
            val usbDevices = UsbDevice.getUsbDevices() ?: emptyArray()
            val tlsDevices = TlsDevice.getTlsDevices() ?: emptyArray()
            val usbDevice = usbDevices.firstOrNull()
            val tlsDevice = tlsDevices.firstOrNull()
            val scanSummary =
                "USB devices: ${usbDevices.size}, TLS devices: ${tlsDevices.size}"

            if (usbDevice == null && tlsDevice == null) {
                logger.w { "No Wacom tablet found ($scanSummary)" }
                return false
            }

            val connectionDescription = if (usbDevice != null) {
                "USB ${usbDevice.describeUsbDevice()}"
            } else {
                "TLS"
            }
            logger.i { "Connecting to Wacom tablet over $connectionDescription ($scanSummary)" }

            // USB is preferred when both kinds of device are present.
            val errorCode = if (usbDevice != null) {
                tablet.usbConnect(usbDevice, true)
            } else {
                // Non-null here, since the case with no device of either kind has already
                // returned.
                tablet.tlsConnect(tlsDevice!!)
            }
            if (errorCode != 0) {
                logger.e { "Failed to connect to tablet, error: $errorCode" }
                return false
            }

            val capability = tablet.capability
            this.capability = capability
            logger.i { "Connected to Wacom tablet: ${tablet.describeTablet()}, screen ${capability.screenWidth}x${capability.screenHeight}" }

            val width = capability.screenWidth
            val height = capability.screenHeight
            // Product 162 gets the buttons stacked in a column on the right; every other model
            // gets them side by side in a strip along the bottom, with the message just above it.
            if (tablet.productId != 162) {
                // Bottom strip is one seventh of the height. With 800x480, signingHeight is 411
                // (integer division) and the strip is 69.
                val signingHeight = height * 6 / 7
                val stripHeight = height - signingHeight
                clearArea = Position(0, signingHeight, width / 2, stripHeight)
                // Accept takes the remaining width, so with an odd width such as 801 Clear gets
                // 400 and Accept 401, and the buttons always cover the full width.
                acceptArea = Position(clearArea.width, signingHeight, capability.screenWidth - clearArea.width, stripHeight)
                val messageHeight = height / 12
                // With height 480 the message is 40 high and sits at the bottom of the signing
                // area, at y 371 to 410.
                messageArea = Position(0, signingHeight - messageHeight, width, messageHeight)
                signingArea = Position(0, 0, width, signingHeight)
            } else {
                // On this model the split is along the width. With width 800, signing covers x 0
                // to 599 and the button column is 200 wide at x 600.
                val signingWidth = capability.screenWidth * 3 / 4
                val stripWidth = capability.screenWidth - signingWidth
                clearArea = Position(signingWidth, 0, stripWidth, capability.screenHeight / 2)
                acceptArea = Position(signingWidth, clearArea.height, stripWidth, capability.screenHeight - clearArea.height)
                val messageHeight = height / 7
                messageArea = Position(0, height - messageHeight, signingWidth, messageHeight)
                signingArea = Position(0, 0, signingWidth, height)
            }
            // The published value is the signing area's width divided by its height. For example,
            // 800 / 411 is about 1.95.
            _aspectRatio.value = signingArea.width.toFloat() / signingArea.height

            val encodingMode = tablet.encodingMode()
            this.encodingMode = encodingMode
            // Rendered once per connection here rather than at the start of every session.
            overlayImage = renderButtonsImage(capability, encodingMode)
            blankImage = renderBlankImage(capability, encodingMode)

            // Removing before adding keeps a single registration of the relay when connectToDevice
            // runs again on the same tablet.
            tablet.removeTabletHandler(eventRelay as ITabletHandler)
            tablet.addTabletHandler(eventRelay)
            this.connected = true
            // Cleared before startSession so that errors raised by the new session are reported
            // again.
            connectionLost = false
            startSession()
            return true
        } catch (e: Exception) {
            logger.e(e) { "Problem connecting Wacom tablet" }
            return false
        } catch (e: LinkageError) {
            if (sdkUnavailable) {
                logger.w { "Wacom tablet SDK unavailable: $e" }
            } else {
                sdkUnavailable = true
                logger.e(e) { "Wacom tablet SDK unavailable" }
            }
            return false
        }
    }

    /**
     * Cheap half of [connectToDevice]: resets the session flags and re-sends the display frame
     * with inking turned back on. Also used at the start of a session on an already connected
     * device, so the previous session's ink is wiped.
     */
    private fun startSession() {
        inProximity = false
        buttonHit = false
        wasHovering = false
        acceptTriggered = false

        // Inking is off while the frame is written and turned on only afterwards.
        tablet.setInkingMode(InkingMode.Off)
        setHandwritingArea()
        tablet.writeImage(
            checkNotNull(encodingMode),
            checkNotNull(overlayImage),
        )
        tablet.setInkingMode(InkingMode.On)
        // Counts reports per session. The total is logged by reset().
        penReportCount.set(0)
        sessionStarted = true
    }

    /**
     * Restricts inking to [signingArea] on tablets that support it. A rejection is logged and ignored.
     */
    private fun setHandwritingArea() {
        // 42 is the report id checked for handwriting display area support
        if (!tablet.isSupported(42.toByte())) return
        try {
            tablet.setHandwritingDisplayArea(
                Rectangle(
                    signingArea.x,
                    signingArea.y,
                    signingArea.x + signingArea.width - 1,
                    signingArea.y + signingArea.height - 1,
                ),
            )
        } catch (e: STUException) {
            logger.i(e) { "Wacom tablet rejected the handwriting display area" }
        }
    }

    private fun onPenData(data: PenData) {
        // Counted before the accept check, so reports arriving after Accept are included in the
        // total.
        penReportCount.incrementAndGet()
        if (acceptTriggered) return

        if (data.sw == 0) {
            // Pen lifted from the surface: either the end of a signing stroke or the tail end
            // of a button tap. inProximity only ever goes true once a pen-down has landed on the
            // signature area (buttons handler below never sets it), so a button tap here -- which
            // also arrives as pen-down + pen-up -- never leaks a stray pen-up through to the caller.
            val wasInProximity = inProximity
            inProximity = false
            buttonHit = false
            if (wasInProximity) {
                uiScope.launch { onPenUp?.invoke() }
            }
            return
        }

        if (buttonHit) return // still in contact with a button, wait for pen-up

        val capability = this.capability ?: return
        // Pen reports arrive in tablet units and are scaled to screen pixels first. For example,
        // with tabletMaxX 9600 and screenWidth 800, x 4800 becomes 400.
        val rawX = data.x.toFloat() * capability.screenWidth / capability.tabletMaxX
        val rawY = data.y.toFloat() * capability.screenHeight / capability.tabletMaxY
        // Screen pixels are then shifted to the signing area origin and scaled to the view size.
        // Until setBounds() is called both view sizes are 0, so every point maps to (0, 0).
        val localX = (rawX - signingArea.x) * viewWidth / signingArea.width
        val localY = (rawY - signingArea.y) * viewHeight / signingArea.height
        val viewPoint = Offset(localX, localY)

        // Moves skip hit testing, so a stroke dragged into the buttons keeps drawing. Its view
        // coordinates can then fall outside the view.
        if (inProximity) {
            uiScope.launch { onPenMove?.invoke(viewPoint) }
            return
        }

        // Hit testing uses screen pixels, because the button areas are defined in screen pixels
        // rather than view pixels.
        val rawPoint = Point(rawX.toInt(), rawY.toInt())
        when {
            clearArea.contains(rawPoint) -> {
                buttonHit = true
                // Clearing resets wasHovering, so Accept needs a new stroke after every Clear.
                wasHovering = false
                uiScope.launch { onClearPressed?.invoke() }
                // Re-sending the overlay wipes the ink drawn so far from the pad.
                ioScope.launch {
                    // Inking is turned back on after the rewrite so signing can continue.
                    overlayImage?.let { writeImage(it, true) }
                }
            }
            acceptArea.contains(rawPoint) -> {
                buttonHit = true
                // Accept only counts once something has been drawn since the last clear.
                if (wasHovering) {
                    acceptTriggered = true
                    uiScope.launch { onAcceptPressed?.invoke() }
                    // Blank the pad and leave inking off once the signature is accepted.
                    ioScope.launch {
                        // Inking stays off after this write, so the pad takes no more ink until
                        // the next session.
                        blankImage?.let { writeImage(it, false) }
                    }
                }
            }
            else -> {
                inProximity = true
                wasHovering = true
                // wasHovering is set on pen-down in the signing area, which is what enables
                // Accept.
                uiScope.launch { onPenDown?.invoke(viewPoint) }
            }
        }
    }

    private fun onTabletError(e: STUException) {
        // Only the first error of a connection is reported.
        if (!connectionLost) {
            // Stays set until the next successful connectToDevice, so awaitReady() does a full
            // reconnect.
            connectionLost = true
            _connection.value = TabletConnection.NotConnected
            logger.w(e) { "Lost connection to Wacom tablet" }
        }
    }

    override fun setCallbacks(
        onClear: () -> Unit,
        onAccept: () -> Unit,
        onDown: (Offset) -> Unit,
        onMove: (Offset) -> Unit,
        onUp: () -> Unit,
    ) {
        onClearPressed = onClear
        onAcceptPressed = onAccept
        onPenDown = onDown
        onPenMove = onMove
        onPenUp = onUp
    }

    /** Renders both labeled buttons plus [message], if any, into an encoded frame for
     * [overlayImage] -- called once per connected device, and again when the message changes
     * (see [setSignatureMessage]).
     */
    private fun renderButtonsImage(capability: Capability, encodingMode: EncodingMode): ByteArray {
        val image = BufferedImage(capability.screenWidth, capability.screenHeight, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        // Label text is half the button height.
        g.font = Font("Arial", Font.PLAIN, clearArea.height / 2)
        // Buttons are filled white in 1-bit mode, where the light gray fill isn't used.
        val buttonFill = if (encodingMode == EncodingMode.EncodingMode_1bit) Color.WHITE else Color.LIGHT_GRAY
        g.drawLabeledBox(clearArea, "Clear", buttonFill, Color.BLACK)
        g.drawLabeledBox(acceptArea, "Accept", buttonFill, Color.BLACK)
        logger.d { "button: $clearArea" }
        // Read once, so the null check and the drawing see the same value.
        val message = this.message
        if (message != null) {
            g.font = Font("Arial", Font.PLAIN, messageArea.height / 2)
            g.color = Color.BLACK
            g.drawCenteredText(message, messageArea)
            logger.d { "messagePosition=$messageArea, message: $message" }
        }
        g.dispose()
        return ProtocolHelper.flatten(image, image.width, image.height, encodingMode)
    }

    private fun renderBlankImage(capability: Capability, encodingMode: EncodingMode): ByteArray {
        val image = BufferedImage(capability.screenWidth, capability.screenHeight, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            dispose()
        }
        return ProtocolHelper.flatten(image, image.width, image.height, encodingMode)
    }

    /** Writes [bytes] to the tablet screen with inking turned off, turning it back on afterwards
     * if [thenTurnInkingOn]. If the tablet rejects a command, the problem is logged and ignored.
     */
    private fun writeImage(bytes: ByteArray, thenTurnInkingOn: Boolean) {
        val encodingMode = this.encodingMode ?: return
        try {
            tablet.setInkingMode(InkingMode.Off)
            tablet.writeImage(encodingMode, bytes)
            if (thenTurnInkingOn) tablet.setInkingMode(InkingMode.On)
        } catch (e: STUException) {
            logger.i(e) { "Problem writing image to Wacom tablet" }
        }
    }

    override fun setBounds(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }

    override fun reset() {
        // Runs on ioContext, so on the default single-threaded context it is ordered after pending
        // connect and write work.
        ioScope.launch {
            if (sessionStarted) {
                sessionStarted = false
                logger.i {
                    "Wacom signature session ended: ${penReportCount.get()} pen reports, " +
                        "accepted: $acceptTriggered, connection lost: $connectionLost"
                }
            }
        }
        // Callbacks are cleared immediately. UI tasks already launched look them up when they run,
        // so they then do nothing.
        onClearPressed = null
        onAcceptPressed = null
        onPenDown = null
        onPenMove = null
        onPenUp = null
    }

    override fun setSignatureMessage(message: String?) {
        // An unchanged message doesn't trigger a re-render.
        if (this.message == message) return
        this.message = message
        // Before the first connection only the message is stored. connectToDevice renders it into
        // the overlay.
        val capability = this.capability ?: return
        val encodingMode = this.encodingMode ?: return
        ioScope.launch {
            val bytes = renderButtonsImage(capability, encodingMode)
            // The overlay is replaced even when it isn't written now, so the next startSession or
            // Clear shows the new message.
            overlayImage = bytes
            // Only refresh the pad right away while nothing has been drawn and the signature
            // isn't accepted yet, so live ink isn't wiped; otherwise the next session shows it.
            if (connected && !wasHovering && !acceptTriggered) writeImage(bytes, true)
        }
    }

}
