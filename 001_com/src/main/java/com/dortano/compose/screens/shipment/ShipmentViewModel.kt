/*
 * Holds the state for one shipment screen. It mirrors the repository stream for shipmentId into
 * shipmentState, and each edit (buyer, carrier, date, note, status, cancel) rebuilds a
 * ShipmentSave from the latest snapshot, applies a copy lambda and saves it in a viewModelScope
 * coroutine. Barcode scans feed these same edit paths. Printing and exporting load the account
 * first and then build a DocumentPrintRequest from the snapshot. The printing flag in uiState lets
 * only one print request run at a time.
 */
package com.dortano.compose.screens.shipment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.cancel
import com.dortano.compose.generated.resources.status_change_not_allowed
import com.dortano.compose.print.PrintQueueApi as PrintController
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.SnackbarAction
import com.dortano.compose.util.SnackbarMessage
import com.dortano.compose.util.SnackbarMessageDuration
import com.dortano.compose.util.loadAccount
import com.dortano.compose.util.toMessage
import com.dortano.core.barcode.BarcodeReader
import com.dortano.core.barcode.BarcodeResult
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.PackageRepository
import com.dortano.core.data.ShipmentRepository
import com.dortano.core.data.ShipmentSaveMapper
import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.PackageId
import com.dortano.core.model.ShipmentSave
import com.dortano.core.model.ShipmentStatus
import com.dortano.core.model.UserId
import com.dortano.core.print.DocumentPrintRequest
import com.dortano.core.print.DocumentPrinter
import com.dortano.core.print.PrinterType
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.io.files.Path

/**
 * Built through the assisted Factory below, which supplies only shipmentId; the other constructor
 * values, including accountId and userId, come from the session-scoped graph.
 */
@AssistedInject
class ShipmentViewModel(
    private val shipmentRepository: ShipmentRepository,
    private val packageRepository: PackageRepository,
    private val accountRepository: AccountRepository,
    private val printService: DocumentPrinter,
    private val snackbarController: MessageSink,
    private val printUseCase: PrintController,
    barcodeReader: BarcodeReader,
    private val accountId: AccountId,
    private val userId: UserId,
    @Assisted private val shipmentId: Uuid,
) : ViewModel() {
    private val logger = Logger.withTag("ShipmentViewModel")

    @AssistedFactory
    @ManualViewModelAssistedFactoryKey(Factory::class)
    @ContributesIntoMap(SessionScope::class)
    fun interface Factory : ManualViewModelAssistedFactory {
        fun create(shipmentId: Uuid): ShipmentViewModel
    }

    /**
     * Collection starts eagerly, but the value stays null until the first emission, so the methods
     * below treat a null value as not loaded yet and return without doing anything.
     */
    val shipmentState = shipmentRepository.observe(shipmentId)
        .onEach { logger.d { "shipment: $it" } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The printing flag is true while requestPrint is preparing a document, and it is reset in
     * that job's finally block.
     */
    private val mutableUiState = MutableStateFlow(ShipmentUiState())
    val uiState = mutableUiState.asStateFlow()

    init {
        // Scanned codes are routed by the kind of id they carry
        barcodeReader.barcodes().onEach {
            // A successful scan whose value is not a package, buyer or carrier id falls into else
            // and is ignored, while parse errors are logged and shown in a snackbar.
            when (it) {
                is BarcodeResult.BarcodeSuccess -> when (val code = it.value) {
                    is PackageId -> assignPackage(code)
                    is BuyerId -> setUser(code)
                    is CarrierId -> setCarrier(code)
                    else -> {}
                }
                is BarcodeResult.BarcodeError -> {
                    logger.e { "Barcode parsing error: ${it.message}" }
                    snackbarController.show("Barcode error: ${it.message}".toMessage())
                }
            }
        }.launchIn(viewModelScope)
    }

    /**
     * There is no snapshot check here, unlike updateShipment, so a scanned package is assigned
     * even before the shipment has loaded.
     */
    fun assignPackage(packageId: PackageId) {
        viewModelScope.launch {
            packageRepository.assignToShipment(
                userId = userId,
                packageId = packageId,
                shipmentId = shipmentId,
            )
        }
    }

    fun setUser(buyerId: BuyerId) {
        updateShipment { it.copy(buyerId = buyerId) }
    }

    fun setCarrier(carrierId: CarrierId) {
        updateShipment { it.copy(carrierId = carrierId) }
    }

    /**
     * A non-null date is always passed through. Null is saved only for a DRAFT shipment: clearing
     * the date on a CANCELLED shipment returns early.
     */
    fun setShippingDate(date: LocalDate?) {
        val shipment = shipmentState.value ?: return
        // Clearing the date is dropped without any message unless the shipment is still a draft.
        if (date == null && shipment.status != ShipmentStatus.DRAFT) {
            return
        }
        updateShipment { it.copy(shippingDate = date) }
    }

    fun setNote(note: String?) {
        updateShipment { it.copy(description = note) }
    }

    /**
     * Sets the status directly, skipping the canSetStatus check that setStatus applies.
     */
    fun cancelShipment() = updateShipment {
        it.copy(status = ShipmentStatus.CANCELLED)
    }

    /**
     * The snapshot is read at call time, before launch, so each change set starts from the
     * shipment as last emitted, not from any save that is still pending.
     */
    private fun updateShipment(update: (ShipmentSave) -> ShipmentSave) {
        val shipment = shipmentState.value ?: return
        job {
            val changeSet = update(ShipmentSaveMapper.fromShipment(shipment, accountId))
            shipmentRepository.save(
                save = changeSet,
                userId = userId,
            )
        }
    }

    // Detaches every package from this shipment
    fun markPrinted() {
        // The snapshot is read inside the coroutine. A null shipment or a null packages list ends
        // the job, and otherwise the packages are unassigned one after another.
        job {
            val shipment = shipmentState.value ?: return@job
            for (p in shipment.packages ?: return@job) {
                packageRepository.assignToShipment(
                    userId = userId,
                    packageId = p.id,
                    shipmentId = null,
                )
            }
        }
    }


    /**
     * The check runs against the current snapshot. A rejected status shows a localized message and
     * saves nothing.
     */
    fun setStatus(status: ShipmentStatus) {
        val shipment = shipmentState.value ?: return
        if (!shipment.canSetStatus(status)) {
            snackbarController.show(Res.string.status_change_not_allowed.toMessage())
            return
        }
        updateShipment { it.copy(status = status) }
    }

    fun requestPrint() {
        val shipment = shipmentState.value
        // The flag is set synchronously, before the coroutine launches, so a second call made
        // before the job finishes sees printing true and does nothing.
        if (!uiState.value.printing && shipment != null) {
            mutableUiState.update { it.copy(printing = true) }
            // Declared before it is assigned so that the Cancel action on the snackbar can capture
            // it and cancel this same coroutine.
            var printJob: Job? = null
            printJob = job {
                var message: SnackbarMessage? = null
                try {
                    // A null account aborts the job, and the finally block still clears the
                    // printing flag.
                    val account = loadAccount(accountRepository, accountId.value, snackbarController)
                    if (account == null) {
                        return@job
                    }

                    // The duration is Indefinite because the finally block dismisses the message
                    // when the job completes, is cancelled or throws.
                    message = "Preparing bill of lading to print"
                        .toMessage(
                            action = SnackbarAction(Res.string.cancel) { printJob?.cancel() },
                            duration = SnackbarMessageDuration.Indefinite,
                        )
                    snackbarController.show(message)

                    printUseCase.enqueue(
                        DocumentPrintRequest(
                            shipment = shipment,
                            account = account,
                        )
                    )
                } finally {
                    // message is still null if the job ended before it was shown, so nothing is
                    // dismissed.
                    message?.let { snackbarController.dismiss(it) }
                    mutableUiState.update { it.copy(printing = false) }
                }
            }
        }
    }

    /**
     * Unlike requestPrint, no printing flag guards this, so repeated calls each start their own
     * export.
     */
    fun exportDocument(path: Path) {
        val shipment = shipmentState.value ?: return
        job {
            val account = loadAccount(accountRepository, accountId.value, snackbarController)
            if (account == null) {
                return@job
            }

            val request = DocumentPrintRequest(
                shipment = shipment,
                account = account,
            )
            // Only failures from exportDocuments reach this catch. Account loading problems are
            // handled inside loadAccount.
            try {
                printService.exportDocuments(
                    title = request.name,
                    documents = request.documents(PrinterType.Document),
                    destination = path,
                )
            } catch (_: Exception) {
                snackbarController.show("Something went wrong while exporting!".toMessage())
            }
        }
    }

    /**
     * Launches the block on viewModelScope and returns the Job, which requestPrint keeps so it can
     * cancel it.
     */
    private inline fun job(crossinline block: suspend () -> Unit) = viewModelScope.launch { block() }
}
