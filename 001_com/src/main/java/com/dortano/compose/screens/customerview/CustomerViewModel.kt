/*
 * Backs the screen for a single customer. It exposes the customer and that customer's tickets as
 * flows, with tickets paged 20 at a time, and screen state through a read-only StateFlow. Deleting
 * marks the state busy, removes the customer, then replaces the state with one that asks the UI to
 * navigate back. Printing and exporting both build a report for a date range and style. Printing
 * hands the report to the print queue behind a cancellable snackbar, and exporting writes its
 * documents to a file path.
 */
package com.dortano.compose.screens.customerview

import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import co.touchlab.kermit.Logger
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.print.PrintQueueApi as PrintController
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarAction
import com.dortano.compose.util.SnackbarMessage
import com.dortano.compose.util.SnackbarMessageDuration
import com.dortano.compose.util.textMessage
import com.dortano.core.data.CustomerRepository
import com.dortano.core.data.TicketRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerId
import com.dortano.core.model.Ticket
import com.dortano.core.model.UserId
import com.dortano.core.print.CommercialReportStyle
import com.dortano.core.print.DocumentPrinter
import com.dortano.core.print.PrinterType
import com.dortano.core.print.ReportGenerator
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path

/**
 * The customer id is supplied per screen through Factory.create, and every other dependency is
 * injected.
 */
@AssistedInject
public class CustomerViewModel(
    private val repository: CustomerRepository,
    tickets: TicketRepository,
    private val reportGenerator: ReportGenerator,
    private val documentPrinter: DocumentPrinter,
    private val snackbarController: MessageSink,
    private val printJobSender: PrintController,
    private val accountId: AccountId,
    private val userId: UserId,
    @Assisted private val customerIdArg: CustomerId
) : ViewModel() {
    private val logger: Logger = Logger.withTag("CustomerViewViewModel")

    @AssistedFactory
    public interface Factory : ManualViewModelAssistedFactory {
        public fun create(customerIdArg: CustomerId): CustomerViewModel
    }

    /**
     * Only this class writes to the state, and the UI observes it through state.
     */
    private val mutableState = MutableStateFlow(CustomerViewUiState())
    public val state: StateFlow<CustomerViewUiState> = mutableState.asStateFlow()

    public val customerFlow: Flow<Customer> = repository.observeCustomer(customerIdArg)

    /**
     * cachedIn keeps loaded pages in viewModelScope, so the UI can collect again without reloading
     * until the view model is cleared.
     */
    public val pagedOrders: Flow<PagingData<Ticket>> =
        tickets.pagedTickets(customerIdArg, pageSize = 20).cachedIn(viewModelScope)

    // Guards against starting a second print while one is being prepared
    private var busy: Boolean = false

    /**
     * Repeat calls are ignored while state.busy is set. When the delete finishes, the whole state
     * is replaced with a fresh one, so every other field returns to its default and navigateBack
     * tells the UI to leave.
     */
    public fun deleteCustomer() {
        if (state.value.busy) return
        mutableState.update { it.copy(busy = true) }
        this.viewModelScope.launch {
            repository.deleteCustomer(userId, customerIdArg)
            mutableState.value = CustomerViewUiState(busy = false, navigateBack = true)
        }
    }

    public fun printReport(startDate: LocalDate, endDate: LocalDate, style: CommercialReportStyle) {
        // This flag is separate from state.busy, so a delete does not block printing,
        // and vice versa.
        if (busy) return
        busy = true
        // Declared before launch so the snackbar action can capture it. The action reads it only
        // when tapped, after launch has assigned the running job.
        var job: Job? = null

        job = viewModelScope.launch {
            // The snackbar's action cancels the running print job
            val progressMessage = textMessage(
                "Preparing report to print",
                action = SnackbarAction(
                    label = Res.string.cancel
                ) {
                    // Cancelling throws CancellationException inside generateReport or enqueue,
                    // and the finally block still runs.
                    job?.cancel()
                },
                duration = SnackbarMessageDuration.Indefinite,
            )

            // The message stays up until the finally block dismisses it, because its duration is
            // Indefinite.
            snackbarController.show(progressMessage)

            try {
                val report = reportGenerator.generateReport(
                    accountId = accountId,
                    customerId = customerIdArg,
                    startDate = startDate,
                    endDate = endDate,
                    commercialReportStyle = style,
                )

                // A null report means generation produced nothing, so the failure is only logged
                // and no print job is queued.
                if (report != null) printJobSender.enqueue(report) else {
                    logger.e("Error while preparing customer report: $customerIdArg $startDate $endDate")
                }
            } finally {
                // This runs on success, failure and cancel alike, so the snackbar never stays
                // visible and printing becomes available again.
                snackbarController.dismiss(progressMessage)
                busy = false
            }
        }
    }

    @Suppress("unused")
    public fun exportReport(
        path: Path, startDate: LocalDate, endDate: LocalDate, style: CommercialReportStyle
    ) {
        // There is no busy guard here, so each call starts its own independent export.
        viewModelScope.launch {
            logger.d("Exporting report to $path")
            val report = reportGenerator.generateReport(
                accountId = accountId,
                customerId = customerIdArg,
                startDate = startDate,
                endDate = endDate,
                commercialReportStyle = style,
            )

            if (report != null)
                try {
                    // Only exceptions thrown by the export itself are caught and logged here, and
                    // the report is rendered for PrinterType.Document.
                    documentPrinter.exportDocuments(
                        title = report.title,
                        documents = report.documents(PrinterType.Document),
                        destination = path
                    )
                } catch (e: Exception) {
                    logger.e("Error while exporting report to $path", e)
                }
            else {
                logger.e("Error while exporting report to $path")
            }
        }
    }
}
