/*
 * Backs a package editing screen. It mirrors one package, the owner's categories, commodities and
 * shipments, and the package's pictures as eagerly started StateFlows. Each user edit becomes a
 * repository write tagged with accountId and packageId. Setters launch in viewModelScope and
 * return at once, so the UI sees a change only when the repository flow re-emits into
 * packageState. Finishing or printing moves a DRAFT package to UNASSIGNED, and cancelEdit may
 * delete it through discardPackage.
 */
package com.dortano.compose.screens.packageeditor

import com.dortano.compose.util.textMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.print.PrintQueueApi as PrintController
import com.dortano.compose.util.loadAccount
import com.dortano.compose.util.MessageSink
import com.dortano.core.common.value.Weight
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AccountRepository2
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.PackageRepository
import com.dortano.core.files.attachments.AttachmentStore
import com.dortano.core.model.AccountId
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.Picture
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.UserId
import com.dortano.core.model.validation.WeightValidator
import com.dortano.core.print.PrintJob2
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.io.files.Path

/**
 * Only packageId is supplied per instance, through the factory; every other argument is injected.
 * The first three repositories only build the list flows below and are not kept as fields.
 */
@AssistedInject
class PackageEditorViewModel(
    entryRepository: AdjustmentRepository,
    shipmentRepository: CommodityFilterSource,
    shipmentListRepository: AccountRepository2,
    private val packageRepository: PackageRepository,
    private val accountRepository: AccountRepository,
    private val attachmentStore: AttachmentStore,
    private val errorChannel: MessageSink,
    private val printController: PrintController,
    private val scope: CoroutineScope,
    private val ownerId: AccountId,
    private val accountId: UserId,
    @Assisted private val packageId: Uuid,
) : ViewModel() {
    private val logger = Logger.withTag("PackageViewViewModel")

    /**
     * Starts as null, and collection begins at construction because of SharingStarted.Eagerly.
     * Readers of .value may therefore still see null right after creation, and must handle it as
     * onDoneClicked and onPrintClicked do.
     */
    val packageState: StateFlow<ShipmentPackage?> = packageRepository
        .observePackage(packageId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Empty until the first emission, then collected for the whole lifetime of the view model.
     */
    val labels: StateFlow<List<Category>> = entryRepository
        .observeCategories(ownerId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Here shipments holds Commodity items, while records holds Shipment items.
     */
    val shipments: StateFlow<List<Commodity>> = shipmentRepository
        .observeCommodities(ownerId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val records: StateFlow<List<Shipment>> = shipmentListRepository
        .observeShipments(ownerId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The package's stored pictures, newest list after every change. */
    val pictures: StateFlow<List<Picture>> = attachmentStore
        .observePictures(packageId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Becomes true once a package is loaded. It turns false again if the repository later emits
     * null, and that blocks attachFile.
     */
    private val canAttach: StateFlow<Boolean> = packageState
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Passing null writes a null commodityId, which removes the commodity from the package.
     */
    fun assignShipment(shipment: Commodity?) {
        viewModelScope.launch {
            packageRepository.setCommodity(
                accountId = accountId,
                packageId = packageId,
                commodityId = shipment?.id
            )
        }
    }

    /**
     * An invalid weight never reaches the repository: the error is shown and the call returns
     * before anything is launched.
     */
    fun setGrossWeight(weight: Weight) {
        if (!WeightValidator.isValidWeight(weight)) {
            showRangeError("Gross weight")
            return
        }
        viewModelScope.launch {
            packageRepository.setGrossWeight(
                accountId = accountId,
                packageId = packageId,
                weight = weight
            )
        }
    }

    fun setTareWeight(weight: Weight) {
        if (!WeightValidator.isValidWeight(weight)) {
            showRangeError("Tare weight")
            return
        }
        viewModelScope.launch {
            packageRepository.setTareWeight(
                accountId = accountId,
                packageId = packageId,
                weight = weight
            )
        }
    }

    /** Clears both weights of the package. */
    fun resetFields() {
        // Both zeros pass through the same validation as user input, and each write runs in its
        // own coroutine.
        setGrossWeight(Weight.ZERO)
        setTareWeight(Weight.ZERO)
    }

    /**
     * For example, showRangeError("Tare weight") shows "Tare weight is out of range".
     */
    private fun showRangeError(field: String) {
        errorChannel.show(textMessage("$field is out of range"))
    }

    fun setReference(reference: String) {
        viewModelScope.launch {
            packageRepository.setReference(
                accountId = accountId,
                packageId = packageId,
                reference = reference
            )
        }
    }

    /**
     * Sets the package's shipment by id; clearShipment makes the same repository call with null to
     * remove it.
     */
    fun assignAccount(shipmentId: Uuid) {
        viewModelScope.launch {
            packageRepository.setShipment(
                accountId = accountId,
                packageId = packageId,
                shipmentId = shipmentId
            )
        }
    }

    fun clearShipment() {
        viewModelScope.launch {
            packageRepository.setShipment(
                accountId = accountId,
                packageId = packageId,
                shipmentId = null
            )
        }
    }

    fun setPackageType(type: PackageType) {
        viewModelScope.launch {
            packageRepository.setPackageType(
                accountId = accountId,
                packageId = packageId,
                packageType = type
            )
        }
    }

    /**
     * Unlike the setters, this suspends for the delete itself, so a caller that awaits it knows
     * the delete has finished.
     */
    suspend fun discardPackage() {
        packageRepository.deletePackage(
            accountId = accountId,
            packageId = packageId
        )
    }

    /** Leaves the package: one still in DRAFT, never finished, is discarded. */
    suspend fun cancelEdit() {
        // Suspends for the first value of DraftStatusFlow built on packageState, and deletes only
        // when that value is true.
        if (DraftStatusFlow(packageState).first()) discardPackage()
    }

    /**
     * Reads the current snapshot without waiting. A null snapshot is only logged. Only DRAFT is
     * promoted to UNASSIGNED, and any other status is left unchanged.
     */
    suspend fun onDoneClicked() {
        val pkg = packageState.value
        if (pkg == null) {
            logger.e { "doneClicked(): Package not found" }
        } else if (pkg.status == PackageStatus.DRAFT) {
            packageRepository.setStatus(
                accountId = accountId,
                packageId = packageId,
                status = PackageStatus.UNASSIGNED
            )
        }
    }

    fun showError(message: String) {
        errorChannel.show(textMessage(message))
    }

    /**
     * Returns silently, without touching the file, while no package is loaded. The store runs in
     * the injected scope rather than viewModelScope, so its lifetime is that scope's and not this
     * view model's.
     */
    fun attachFile(tempCacheFile: Path, name: String) {
        if (!canAttach.value) {
            return
        }

        scope.launch {
            attachmentStore.store(
                ownerId = ownerId,
                accountId = accountId,
                targetId = packageId,
                name = name,
                sidecarCache = tempCacheFile,
            )
        }
    }

    /**
     * The package snapshot is taken before the account is loaded. If loadAccount yields null, no
     * job is enqueued and the status stays unchanged.
     */
    fun onPrintClicked() {
        viewModelScope.launch {
            val pkg = packageState.value
            if (pkg == null) {
                logger.e { "printClicked(): Package not found" }
                return@launch
            }

            val account = loadAccount(
                repository = accountRepository,
                uuid = ownerId.value,
                errors = errorChannel
            ) ?: return@launch

            printController.enqueue(
                PrintJob2(
                    pkg = pkg,
                    account = account,
                )
            )

            // The status changes only after the job is enqueued, and, as in onDoneClicked, only a
            // DRAFT package moves to UNASSIGNED.
            if (pkg.status == PackageStatus.DRAFT) {
                packageRepository.setStatus(
                    accountId = accountId,
                    packageId = packageId,
                    status = PackageStatus.UNASSIGNED
                )
            }
        }
    }

    /**
     * Registered into the SessionScope map under its own class key. packageId is the only value
     * given at creation.
     */
    @AssistedFactory
    @ManualViewModelAssistedFactoryKey(PackageEditorViewModelFactory::class)
    @ContributesIntoMap(SessionScope::class)
    interface PackageEditorViewModelFactory : ManualViewModelAssistedFactory {
        fun create(packageId: Uuid): PackageEditorViewModel
    }
}
