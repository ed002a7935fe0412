package com.dortano.compose.print

import co.touchlab.kermit.Logger
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.printError
import com.dortano.compose.generated.resources.retry
import com.dortano.compose.util.SnackbarAction
import com.dortano.compose.util.SnackbarMessageDuration
import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.compose.util.textMessage
import com.dortano.core.model.DocumentType
import com.dortano.core.print.PrintDocument
import com.dortano.core.print.PrintService
import com.dortano.core.print.PrintSettings
import com.dortano.core.print.PrinterTypeResolver
import com.dortano.core.print.model.PrintTask
import com.dortano.core.print.model.PrinterConfig
import com.dortano.core.print.model.PrinterDriver
import com.dortano.core.settings.DocumentPrinter
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.ContributesBinding
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.jetbrains.compose.resources.getString

/**
 * Manages the print job queue, ensuring that only one document is printed at a time.
 *
 * @property printer The printer to use for printing.
 * @property documentPrinter The document printer to use for printing.
 * @property snackbarHost The snackbar host to use for showing messages.
 * @property dispatcher The coroutine dispatcher to use for printing.
 * @property scope The coroutine scope to use for printing.
 * @constructor Creates a PrintQueue.
 */
@Inject
@SingleIn(AppScope::class)
@ContributesBinding(AppScope::class)
class PrintQueue(
    private val printer: PrintService,
    private val documentPrinter: DocumentPrinter,
    private val snackbarHost: SnackbarMessageQueue,
    private val dispatcher: CoroutineDispatcher,
    scope: CoroutineScope,
) : PrintQueueApi {
    private val logger = Logger.withTag("PrintQueue")
    /**
     * Unlimited capacity means send never suspends and the retry handler's trySend fails only if
     * the channel is closed.
     */
    private val queue = Channel<PrintDocument>(capacity = Channel.UNLIMITED)
    private val selectedPrinter = MutableStateFlow<PrintSettings?>(null)

    /**
     * Selects a printer. Acquires a lease on the selected printer and returns an auto-closing
     * resource that when closed releases the lease. Use with the `use` function to ensure the lease
     * is released.
     *
     * For example:
     * ```
     * printQueue.selectPrinter(printer).use { /* do something */ }
     * ```
     */
    override fun selectPrinter(settings: PrintSettings): AutoCloseable {
        selectedPrinter.value = settings
        // Compares by equality, so closing an older lease after a newer, different selection
        // leaves the newer one in place.
        return AutoCloseable { selectedPrinter.compareAndSet(settings, null) }
    }

    init {
        scope.launch {
            for (document in queue) {
                // Suspends the whole loop until a printer is selected, so documents stay queued in
                // order while none is selected.
                val settings = selectedPrinter.filterNotNull().first()

                try {
                    printDocument(document, settings)
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scope stops the loop instead of being logged as a
                    // print failure.
                    throw e
                } catch (e: Exception) {
                    // Caught per document so one failure does not end the queue loop.
                    logger.e(e) { "Print queue failed on ${document.name}" }
                }
            }
        }
    }

    /**
     * Process a print job.
     *
     * @param document The document to print.
     */
    private suspend fun printDocument(
        document: PrintDocument,
        settings: PrintSettings,
    ) {
        try {
            logger.i { "Printing document: ${document.name}" }
            val printerName = documentPrinter.printerNameFor(document.type)
            logger.i { "Printer for ${document.type}: $printerName" }

            val printerConfig =
                PrinterConfig.parse(printer = printerName)
                    ?: PrinterConfig("System", driver = PrinterDriver.System)
            val type = PrinterTypeResolver.resolve(printerConfig.driver)
            val elements = document.buildElements(type)
            logger.d { "Built ${elements.size} print elements" }

            val job =
                when (document.type) {
                    // The when is exhaustive over DocumentType, so a new type needs a branch here.
                    DocumentType.RECEIPT -> PrintTask.Receipt(printerConfig, elements, document.receiptOptions)
                    DocumentType.LABEL -> PrintTask.Label(printerConfig, elements)
                    DocumentType.DOCUMENT -> PrintTask.Document(printerConfig, elements, document.name)
                }

            logger.i { "Sending print job: $job" }

            // Waits for the listener to finish, so the next document is taken only after this
            // connection is closed.
            coroutineScope {
                // Declared before assignment so the launched block can cancel its own Job.
                var listener: Job? = null
                listener =
                    launch(dispatcher) {
                        printer.connect(this, settings).use { connection ->
                            connection
                                .send(job)
                                .catch { e ->
                                    logger.e(e) { "Print stream failed" }
                                    // A failed stream is only logged and shows no snackbar.
                                    listener?.cancel()
                                }.collect { error ->
                                    when (error) {
                                        is PrintError.TimeoutError -> {
                                            showErrorSnackbar(error.message(), document)
                                        }
                                        is PrintError.ConnectionError -> {
                                            showErrorSnackbar(error.message(), document)
                                        }
                                        is PrintError.OutOfPaperError -> {
                                            showErrorSnackbar(error.message(), document)
                                        }
                                        is PrintError.PaperJamError -> {
                                            showErrorSnackbar(error.message(), document)
                                        }
                                        is PrintError.DriverError -> {
                                            showErrorSnackbar(error.message(), document)
                                        }
                                    }
                                    // Only the first reported error shows a snackbar; cancelling
                                    // ends collection and the use block closes the connection.
                                    listener?.cancel()
                                }
                        }
                    }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e(e) { "Error processing print document: ${document.name}" }
            // Failures before or around the connection get the same retryable snackbar as printer
            // errors.
            showErrorSnackbar(e.message ?: "Unknown error", document)
        }
    }

    /**
     * Show an error snackbar.
     *
     * @param message The message to show.
     */
    private suspend fun showErrorSnackbar(
        message: String,
        document: PrintDocument,
    ) {
        // Stays until dismissed; retry puts the same document back at the end of the queue.
        val errorMessage =
            textMessage(
                getString(Res.string.printError, message),
                action =
                    SnackbarAction(
                        label = Res.string.retry,
                        action = {
                            if (queue.trySend(document).isSuccess) {
                                // The snackbar is removed only once the document is queued again,
                                // so a failed retry leaves it visible.
                                snackbarHost.dismiss(this)
                            }
                        },
                    ),
                duration = SnackbarMessageDuration.Indefinite,
            )

        snackbarHost.show(errorMessage)
    }

    /**
     * Add a document to the queue.
     *
     * @param document The document to add.
     */
    override suspend fun enqueue(document: PrintDocument) {
        logger.i { "Queuing print document: ${document.name}" }
        queue.send(document)
    }
}
