// Stand-in for the network receipt and label printers and the cash drawer on the receipt
// printer's drawer port: a TCP server on this machine (a printer's raw port, 9100) that keeps
// every job it is sent as a file in its folder (job-<n>.bin) and prints one line per job,
// naming a drawer kick (ESC p) when the job holds one.
package stubs.devices

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class RawSink(port: Int, private val folder: File) : AutoCloseable {
    private val server = ServerSocket(port)
    val port: Int get() = server.localPort
    private val count = AtomicInteger()

    init {
        folder.mkdirs()
        thread(isDaemon = true, name = "printer-stand-in") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    val bytes = client.use { it.getInputStream().readBytes() }
                    val file = File(folder, "job-${count.incrementAndGet()}.bin")
                    file.writeBytes(bytes)
                    val kick = bytes.toList().windowed(2).any { it[0] == 0x1B.toByte() && it[1] == 'p'.code.toByte() }
                    println("printer stand-in: ${bytes.size} bytes to ${file.path}${if (kick) " (opens the cash drawer)" else ""}")
                }
            }
        }
    }

    /** The jobs received so far, oldest first. */
    fun jobs(): List<File> = (1..count.get()).map { File(folder, "job-$it.bin") }.filter(File::isFile)

    override fun close() = server.close()
}
