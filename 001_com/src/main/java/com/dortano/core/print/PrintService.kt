/*
 * Delivers a print task to its printer and reports any failure as a PrintError.
 * PrintService.connect wraps the settings in a PrintConnection, whose send picks a path by driver.
 * Star and Zebra tasks are encoded with EscPos or Zpl and written over a socket to the printer's
 * host and port. System tasks are laid out with PageLayout and handed to a Java PrinterJob. Both
 * paths return null on success, and send emits only a non-null error.
 */
package com.dortano.core.print

import com.dortano.compose.print.PrintError
import com.dortano.core.print.model.PrintTask
import com.dortano.core.print.model.PrinterDriver
import dev.zacsweers.metro.Inject
import java.awt.print.PageFormat
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Timer
import java.util.TimerTask
import javax.print.PrintServiceLookup
import javax.print.attribute.standard.PrinterStateReason
import javax.print.attribute.standard.PrinterStateReasons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** How this device reaches its printers; the desktop program selects it on the print queue at start. */
data class PrintSettings(
    val connectTimeoutMillis: Int = 5_000,
    val writeTimeoutMillis: Int = 10_000,
)

/**
 * Sends print jobs: network printers get the job's raw commands on their TCP port (ESC/POS for
 * Star, ZPL for Zebra), system printers get it through the Java print service.
 */
@Inject
class PrintService {
    fun connect(scope: CoroutineScope, settings: PrintSettings): PrintConnection = PrintConnection(settings)
}

class PrintConnection(private val settings: PrintSettings) : AutoCloseable {
    /** Prints [job]; the flow emits what went wrong, and completes without emitting once printed. */
    fun send(job: PrintTask): Flow<PrintError> = flow {
        // Receipt options reach EscPos only for Receipt tasks; other Star tasks get the defaults,
        // which cut the paper without opening the drawer.
        val error = when (job.config.driver) {
            PrinterDriver.StarMicronics -> sendRaw(job, EscPos.encode(job.elements, (job as? PrintTask.Receipt)?.options ?: ReceiptOptions()))
            PrinterDriver.Zebra -> sendRaw(job, Zpl.encode(job.elements))
            PrinterDriver.System -> printOnSystem(job)
        }
        if (error != null) emit(error)
    }.flowOn(Dispatchers.IO)

    private fun sendRaw(job: PrintTask, bytes: ByteArray): PrintError? = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(job.config.host, job.config.port), settings.connectTimeoutMillis)
            socket.soTimeout = settings.writeTimeoutMillis
            // soTimeout only bounds reads, so this timer closes the socket if writing takes longer
            // than writeTimeoutMillis. It runs as a daemon so it never holds the process open.
            val watchdog = Timer(true)
            if (settings.writeTimeoutMillis > 0) {
                watchdog.schedule(object : TimerTask() {
                    override fun run() { socket.close() }
                }, settings.writeTimeoutMillis.toLong())
            }
            try {
                socket.getOutputStream().apply { write(bytes); flush() }
                socket.shutdownOutput()
            } catch (e: IOException) {
                // A write that fails on a socket the timer closed is reported as a timeout rather
                // than a connection error.
                if (socket.isClosed) throw SocketTimeoutException("write timed out") else throw e
            } finally {
                // Cancelling ends the timer's thread whether the write succeeded or failed.
                watchdog.cancel()
            }
        }
        null
    } catch (e: SocketTimeoutException) {
        // SocketTimeoutException extends IOException, so its clause must come first; a connect
        // that times out also ends here.
        PrintError.TimeoutError("${job.config.name}: ${e.message ?: "timed out"}")
    } catch (e: IOException) {
        PrintError.ConnectionError("${job.config.name}: ${e.message ?: e::class.simpleName}")
    }

    private fun printOnSystem(job: PrintTask): PrintError? {
        val services = PrintServiceLookup.lookupPrintServices(null, null)
        // The service is matched by exact name. The default printer is used only when the task's
        // printer name is "System"; otherwise a missing name gives a ConnectionError.
        val service = services.firstOrNull { it.name == job.config.name }
            ?: PrintServiceLookup.lookupDefaultPrintService()?.takeIf { job.config.name == "System" }
            ?: return PrintError.ConnectionError("No printer named ${job.config.name}")
        val reasons = service.getAttribute(PrinterStateReasons::class.java)
        // Paper state is checked before a job is created, so an empty or jammed printer gets a
        // specific error; a service that reports no reasons goes straight to printing.
        if (reasons?.containsKey(PrinterStateReason.MEDIA_EMPTY) == true) return PrintError.OutOfPaperError(service.name)
        if (reasons?.containsKey(PrinterStateReason.MEDIA_JAM) == true) return PrintError.PaperJamError(service.name)
        return try {
            val printerJob = PrinterJob.getPrinterJob()
            printerJob.printService = service
            printerJob.jobName = (job as? PrintTask.Document)?.name ?: "Receipt"
            val format: PageFormat = printerJob.defaultPage()
            // The layout fills the default page's printable area, and PageLayout.print translates
            // to that area's origin.
            printerJob.setPrintable(PageLayout(job.elements, format.imageableWidth, format.imageableHeight), format)
            printerJob.print()
            null
        } catch (e: PrinterException) {
            PrintError.DriverError(e.message ?: service.name)
        }
    }

    override fun close() = Unit
}
