/*
 * Drives a signing screen for one order. It gathers the ticket and two preferences into a
 * SignatureUiState flow, saves a signature file in the background, and prints the receipt or opens
 * the cash drawer on request. setSignaturePath starts a save and keeps its Deferred in
 * pendingSave. markSignatureDone and submitSignature wait on that save, retrying one that had
 * already failed, before marking the state finished. Each public action goes through runExclusive,
 * whose busy flag lets only one action run at a time and turns unexpected errors into an error
 * snackbar.
 */
package com.dortano.compose.screens.signature

import com.dortano.compose.util.resourceMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel_printing
import com.dortano.compose.generated.resources.error_printing
import com.dortano.compose.generated.resources.error_saving_signature
import com.dortano.compose.generated.resources.printing_ticket
import com.dortano.compose.print.PrintQueueApi as PrintController
import com.dortano.compose.util.Defaults
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarAction
import com.dortano.compose.util.SnackbarMessageDuration
import com.dortano.core.domain.signature.SignatureSaver
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.data.PaymentRepository
import com.dortano.core.data.TicketRepository
import com.dortano.core.data.source.TicketDataSource
import com.dortano.core.model.AccountId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.UserId
import com.dortano.core.print.PrintJobs
import com.dortano.core.print.ReceiptPrinter
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.encoding.Base64
import kotlin.uuid.Uuid
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.io.files.Path

/**
 * orderId comes per screen through ViewModelFactory; the other dependencies are injected.
 */
@AssistedInject
class SignatureViewModel(
    private val ticketRepository: TicketRepository,
    private val preferences: PreferenceManager,
    private val payments: PaymentRepository,
    private val tills: TicketDataSource,
    private val printer: ReceiptPrinter,
    private val signatureSaver: SignatureSaver,
    private val snackbarHost: MessageSink,
    private val cashDrawer: PrintController,
    private val accountId: AccountId,
    private val deviceId: UserId,
    @Assisted private val orderId: Uuid
) : ViewModel() {
    @AssistedFactory
    interface ViewModelFactory : ManualViewModelAssistedFactory {
        fun create(orderId: Uuid): SignatureViewModel
    }

    private val logger = Logger.withTag("SignatureViewModel")

    private val state = MutableStateFlow(SignatureUiState())

    val uiState = state.asStateFlow()

    /**
     * Null means no path was set yet, and awaitSignatureSave treats that as success.
     */
    private var pendingSave: Deferred<Boolean>? = null

    /**
     * Kept so that a failed save can be restarted with the same file.
     */
    private var signaturePath: Path? = null

    init {
        ticketRepository.ticket(orderId).onEach { ticket ->
            state.update { it.copy(ticket = ticket) }
        }.launchIn(viewModelScope)

        viewModelScope.launch {
            // tabletModel changes only when the preference exists; otherwise the SignatureUiState
            // default stays.
            preferences.string("signature_pad")?.let { tabletModel ->
                state.update { it.copy(tabletModel = tabletModel) }
            }
        }
        viewModelScope.launch {
            // first() reads only the current value, so later changes are not observed; null falls
            // back to Defaults.
            val cashierSignature = preferences.flow("cashier_signature_flow").first()
                ?: Defaults.CASHIER_SIGNATURE_ENABLED

            state.update { it.copy(cashierFlow = cashierSignature) }
        }
    }

    fun setSignaturePath(path: Path) {
        signaturePath = path
        // A second call replaces pendingSave without cancelling the earlier save, which keeps
        // running in viewModelScope.
        pendingSave = saveSignatureAsync(path)
    }

    private fun saveSignatureAsync(path: Path): Deferred<Boolean> {
        return viewModelScope.async {
            logger.d { "Signed ticket: $path" }
            try {
                signatureSaver.save(accountId, deviceId, orderId, path)
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e(e) { "Couldn't save the customer's signature" }
                snackbarHost.show(resourceMessage(Res.string.error_saving_signature))
                // A false result lets awaitSignatureSave start the save again.
                false
            }
        }
    }

    /**
     * Reads whether the till this device belongs to opens its cash drawer
     */
    private suspend fun isSignatureStored(): Boolean {
        // The current value of the deviceId preference is used as the till id.
        val tillId = preferences.deviceId().value

        val till = tills.tillFlow(accountId, tillId).first()

        // A missing till counts as one without a drawer.
        return till?.opensDrawer ?: false
    }

    /**
     * Waits for the signature save to complete, retrying a failed one, and returns true if successful
     */
    private suspend fun awaitSignatureSave(): Boolean {
        val pendingTask = pendingSave ?: return true

        // A retry happens only if the save has already finished. For example, a save that failed
        // before the user tapped is restarted here, but one still running is simply awaited.
        if (pendingTask.isCompleted) {
            if (!pendingTask.await()) {
                pendingSave = signaturePath?.let(::saveSignatureAsync)
            }
        }

        // A false result from a save that was still running is returned as is, with no retry.
        return pendingSave?.await() ?: true
    }

    private suspend fun openDrawerIfCash() {
        val payments = payments.paymentsFor(orderId)

        // Only unsettled cash payments count, so an order whose one cash payment is settled opens
        // no drawer.
        val hasCashPayments = payments.any { it.method == PaymentMethod.Cash && !it.settled }

        // The && short-circuits, so the till is looked up only when cash is pending.
        val shouldOpenDrawer = hasCashPayments && isSignatureStored()

        logger.d { "Opening drawer: $shouldOpenDrawer" }

        if (!shouldOpenDrawer) {
            return
        }

        cashDrawer.enqueue(PrintJobs.openDrawer())
    }

    private suspend fun printTicket() {
        logger.d { "Printing ticket" }

        // This is the coroutine launched by runExclusive, so the snackbar's Cancel cancels the
        // whole action, including the finished update in submitSignature.
        val job = coroutineContext.job

        val fetchingToken = resourceMessage(
            Res.string.printing_ticket,
            SnackbarAction(Res.string.cancel_printing) { job.cancel() },
            SnackbarMessageDuration.Indefinite
        )
        snackbarHost.show(fetchingToken)

        try {
            val payments = payments.paymentsFor(orderId)

            val hasCashPayments = payments.any { it.method == PaymentMethod.Cash && !it.settled }

            // The printer gets the same unsettled-cash-and-till condition that openDrawerIfCash
            // uses.
            val signature = hasCashPayments && isSignatureStored()

            // Comparing with == true makes a missing preference count as false.
            val printBarcode = preferences.flow("print_barcode").first() == true
            val logoBase64 = preferences.string("receipt_logo")

            val logo = if (logoBase64.isNullOrEmpty()) {
                null
            } else {
                // A logo string that fails to decode prints the receipt without a logo instead of
                // failing.
                runCatching {
                    Base64.decode(logoBase64)
                }.getOrNull()
            }

            val job = printer.print(orderId, signature, printBarcode, logo)
            // The printer only builds the job; it is queued on the same PrintController as drawer
            // openings.
            cashDrawer.enqueue(job)
        } finally {
            snackbarHost.dismiss(fetchingToken)
        }
    }

    /**
     * Runs a suspend action only if no other actions are running
     */
    private fun runExclusive(block: suspend () -> Unit) {
        // Calls made while another action runs are dropped, not queued.
        if (uiState.value.busy) return

        // busy is set before the launch, so a second call on the same thread already sees it.
        state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e(e) { "Couldn't print the receipt or open the drawer" }
                snackbarHost.show(resourceMessage(Res.string.error_printing))
            } finally {
                // Cleared after success, error or cancellation, so the screen never stays locked.
                state.update { it.copy(busy = false) }
            }
        }
    }

    fun openDrawer() = runExclusive {
        openDrawerIfCash()
    }

    fun confirmSignature() = runExclusive {
        printTicket()
    }

    fun markSignatureDone() = runExclusive {
        // On a failed save, finished stays false; saveSignatureAsync has already shown its error
        // snackbar.
        if (awaitSignatureSave()) {
            state.update { it.copy(finished = true) }
        }
    }

    fun submitSignature(signed: Boolean) = runExclusive {
        // An unsaved signature stops here, before anything prints or the drawer opens.
        if (!awaitSignatureSave()) return@runExclusive

        if (signed) {
            printTicket()
        } else {
            openDrawerIfCash()
        }

        // Reached only if printing or opening the drawer did not throw; otherwise runExclusive
        // shows the error and the screen stays unfinished.
        state.update { it.copy(finished = true) }
    }
}
