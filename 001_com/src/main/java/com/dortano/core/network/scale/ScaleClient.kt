/*
 * Connects to a network scale over a TCP socket and turns its output into a flow of ScaleEvent.
 * read connects, then loops: it reads a frame with readFrame, parses it with ScaleFrame.parse and
 * judges steadiness by protocol. Each pass resets the socket timeout to the time left before one
 * overall deadline, so a silent scale fails the same way as a wobbling one. The flow runs on
 * Dispatchers.IO, and apart from exceptions and cancellation it ends right after a Weight or a
 * ScaleError.
 */
package com.dortano.core.network.scale

import com.dortano.core.model.ScaleConnection
import com.dortano.core.model.ScaleProtocol
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Reads one weight from a scale on a serial-to-Ethernet port. With [ScaleProtocol.CONTINUOUS] the
 * scale streams frames and flags moving weights; with [ScaleProtocol.ENQ] the scale answers each
 * ENQ (0x05) with a frame and has no motion flag, so a weight counts as steady once it stays
 * within the motion tolerance for [steadyMillis]. A weight that doesn't settle within
 * [stabilizeMillis] fails the read.
 */
class ScaleClient(
    private val connectMillis: Int = 5_000,
    private val steadyMillis: Long = 3_000,
    private val stabilizeMillis: Long = 10_000,
    private val pollMillis: Long = 200,
) {
    fun read(connection: ScaleConnection): Flow<ScaleEvent> = flow {
        emit(ScaleEvent.Connecting)
        // The socket starts unconnected so that connect can take connectMillis as its timeout.
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(connection.hostname, connection.port), connectMillis)
        } catch (e: IOException) {
            // Closed by hand because socket.use below only wraps the connected socket.
            socket.close()
            emit(ScaleEvent.ScaleError("Couldn't connect to the scale: ${e.message ?: e::class.simpleName}"))
            return@flow
        }
        socket.use {
            emit(ScaleEvent.Reading)
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            // One deadline covers the whole read; with stabilizeMillis 10,000 the read gets ten
            // seconds from here however many frames arrive.
            val deadline = System.currentTimeMillis() + stabilizeMillis
            var steadySince = 0L
            var steadyWeight: BigDecimal? = null
            // A continuous scale's first frame after connecting is discarded; every ENQ answer is
            // used.
            var skipFrame = connection.protocol == ScaleProtocol.CONTINUOUS
            while (true) {
                currentCoroutineContext().ensureActive()
                val now = System.currentTimeMillis()
                if (now >= deadline) {
                    emit(ScaleEvent.ScaleError("Weight didn't stabilize"))
                    return@flow
                }
                if (connection.protocol == ScaleProtocol.ENQ) {
                    // Each pass sends one ENQ byte before it reads.
                    output.write(ENQ)
                    output.flush()
                }
                // The timeout is whatever time is left, at least 1 ms, because a soTimeout of 0
                // would wait forever; 9,800 ms into a 10,000 ms window it is 200.
                socket.soTimeout = (deadline - now).toInt().coerceAtLeast(1)
                val reading = try {
                    val frame = readFrame(input) ?: run {
                        emit(ScaleEvent.ScaleError("The scale closed the connection"))
                        return@flow
                    }
                    // continue goes back to the deadline check, so skipped and blank frames still
                    // use up time.
                    if (skipFrame) {
                        skipFrame = false
                        continue
                    }
                    if (frame.isBlank()) continue
                    ScaleFrame.parse(frame)
                } catch (_: SocketTimeoutException) {
                    emit(ScaleEvent.ScaleError("Weight didn't stabilize"))
                    return@flow
                } catch (e: ScaleFrameException) {
                    emit(ScaleEvent.ScaleError(e.message ?: "Unreadable scale reading"))
                    return@flow
                }
                // ScaleFrame strips trailing zeros, turning 120 into 1.2E+2; toPlainString gives
                // back "120".
                val text = reading.weight.toPlainString()
                val steady = when (connection.protocol) {
                    ScaleProtocol.CONTINUOUS -> !reading.moving
                    // A reading farther than motionTolerance from the reference restarts the timer
                    // from it: with tolerance 0.5 and reference 100, 100.4 keeps the timer, while
                    // 100.6 becomes the new reference.
                    ScaleProtocol.ENQ -> {
                        val reference = steadyWeight
                        val tolerance = BigDecimal.valueOf(connection.motionTolerance)
                        if (reference == null || (reading.weight - reference).abs() > tolerance) {
                            steadyWeight = reading.weight
                            steadySince = System.currentTimeMillis()
                        }
                        // The first reading always sets the reference, so the weight is steady
                        // only once it has stayed within tolerance for steadyMillis.
                        System.currentTimeMillis() - steadySince >= steadyMillis
                    }
                }
                if (steady) {
                    emit(ScaleEvent.Weight(text))
                    return@flow
                }
                // Unsteady readings go out as ScaleConnected, and the loop continues.
                emit(ScaleEvent.ScaleConnected(text))
                // Only ENQ pauses between polls; a continuous scale paces itself by streaming
                // frames.
                if (connection.protocol == ScaleProtocol.ENQ) delay(pollMillis)
            }
        }
    }.flowOn(Dispatchers.IO)

    /** One frame: the bytes up to CR, LF or ETX, without STX; null at the end of the stream. */
    private fun readFrame(input: InputStream): String? {
        val frame = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            // A terminator with nothing before it, such as the LF of a CR LF pair, is skipped. At
            // end of stream any partial frame is still returned; only an empty one gives null.
            when (byte) {
                -1 -> return if (frame.size() > 0) frame.toString(Charsets.US_ASCII) else null
                CR, LF, ETX -> if (frame.size() > 0) return frame.toString(Charsets.US_ASCII)
                // STX is dropped wherever it appears.
                STX -> Unit
                else -> frame.write(byte)
            }
        }
    }

    /**
     * The ASCII control codes used for ENQ polling and for framing.
     */
    private companion object {
        const val ENQ = 0x05
        const val STX = 0x02
        const val ETX = 0x03
        const val CR = 0x0D
        const val LF = 0x0A
    }
}
