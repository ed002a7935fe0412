package com.dortano.compose.print

import com.dortano.core.print.PrintDocument
import com.dortano.core.print.PrintSettings

/** The print queue the screens hand their documents to (see [PrintQueue]). */
interface PrintQueueApi {
    fun selectPrinter(settings: PrintSettings): AutoCloseable

    suspend fun enqueue(document: PrintDocument)
}

/** Why a printer did not print a job. */
sealed class PrintError(private val detail: String) {
    fun message(): String = detail

    class TimeoutError(detail: String) : PrintError(detail)
    class ConnectionError(detail: String) : PrintError(detail)
    class OutOfPaperError(detail: String) : PrintError(detail)
    class PaperJamError(detail: String) : PrintError(detail)
    class DriverError(detail: String) : PrintError(detail)
}
