// Stand-in for a truck or platform scale on a serial-to-Ethernet port: a TCP server on this
// machine that answers each ENQ (0x05) with one weight frame ("<STX>1 00123 LB<CR><LF>") and,
// to a client that sends no ENQ, streams frames five times a second with a motion flag
// ("ST,GS,+  123lb" steady, "US,GS,+  123lb" while the weight changed in the last 1.5 s).
// The weight is whatever the weight source says: a number (negative ones too), or any other
// text, which is sent as it is so a garbled reading can be tried.
package stubs.devices

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class ScaleServer(port: Int, private val weight: () -> String) : AutoCloseable {
    private val server = ServerSocket(port)
    val port: Int get() = server.localPort
    private var last = ""
    private var changedAt = 0L

    init {
        thread(isDaemon = true, name = "scale-stand-in") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val output = client.getOutputStream()
        val polled = AtomicBoolean(false)
        thread(isDaemon = true) {
            runCatching {
                while (!client.isClosed && !polled.get()) {
                    Thread.sleep(200)
                    if (!polled.get()) synchronized(output) { output.write(streamFrame().toByteArray()); output.flush() }
                }
            }
        }
        runCatching {
            val input = client.getInputStream()
            while (true) {
                val byte = input.read()
                if (byte < 0) break
                if (byte == 0x05) {
                    polled.set(true)
                    synchronized(output) { output.write(enqFrame().toByteArray()); output.flush() }
                }
            }
        }
    }

    /** The current reading, and whether it changed in the last 1.5 s. */
    @Synchronized
    private fun reading(): Pair<String, Boolean> {
        val now = weight().trim()
        if (now != last) {
            last = now
            changedAt = System.currentTimeMillis()
        }
        return now to (System.currentTimeMillis() - changedAt < 1_500)
    }

    private fun enqFrame(): String {
        val (text, _) = reading()
        val number = text.toBigDecimalOrNull() ?: return "\u0002$text\r\n"
        val sign = if (number.signum() < 0) "-" else ""
        return "\u00021 $sign${number.abs().toPlainString().padStart(5, '0')} LB\r\n"
    }

    private fun streamFrame(): String {
        val (text, moving) = reading()
        val number = text.toBigDecimalOrNull() ?: return "$text\r\n"
        val sign = if (number.signum() < 0) "-" else "+"
        return "${if (moving) "US" else "ST"},GS,$sign${number.abs().toPlainString().padStart(7)}lb\r\n"
    }

    override fun close() = server.close()

    companion object {
        /** Reads the weight from [file] on every frame, so editing the file moves the scale. */
        fun fromFile(file: File): () -> String = { if (file.isFile) file.readText() else "0" }
    }
}
