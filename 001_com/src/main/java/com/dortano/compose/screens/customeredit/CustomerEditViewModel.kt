/*
 * Backs a screen that creates or edits one customer, keeping all screen data in a single state
 * flow that the UI observes. At construction it loads the price lists (and the stored customer
 * when editing), watches a configured image folder for scans, and listens to a live barcode
 * reader. Driver's license data can arrive from that reader, from raw scanned text or from a
 * barcode decoded in a photo, and each source replaces the form through the same apply step.
 * Saving builds a record from the submitted form, inserts it, stores any new front and back photo
 * paths under the same id, and then publishes the saved id. Separately, a cancellable lookup
 * checks whether the details entered match another customer.
 */
package com.dortano.compose.screens.customeredit

import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import com.dortano.compose.util.errorMessage
import com.dortano.compose.util.textMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.util.MessageSink
import com.dortano.core.barcode.BarcodeDecodeResult
import com.dortano.core.barcode.BarcodeDecoder
import com.dortano.core.barcode.BarcodeFormat
import com.dortano.core.barcode.BarcodeReader
import com.dortano.core.barcode.BarcodeResult
import com.dortano.core.barcode.LicenseParseResult
import com.dortano.core.barcode.parseDriversLicense
import com.dortano.core.camera.Camera
import com.dortano.core.common.AppConfig
import com.dortano.core.common.util.copyFile
import com.dortano.core.common.util.watchFolder
import com.dortano.core.data.CustomerRepository
import com.dortano.core.data.ProfileRepository
import com.dortano.core.data.images.getImagePath
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.CustomerSave
import com.dortano.core.model.DriversLicense
import com.dortano.core.model.ErrorMessage
import com.dortano.core.model.TextErrorMessage
import com.dortano.core.model.LicensePictureLabel
import com.dortano.core.model.UserId
import com.dortano.core.settings.PreferenceManager
import com.dortano.core.storage.photo.PhotoStore
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

/**
 * A null customerId means a new customer is being created, and an id is only generated when
 * saving; a non-null id loads that customer and is reused on save.
 */
@AssistedInject
class CustomerEditViewModel(
    private val messageSink: MessageSink,
    private val customerRepository: CustomerRepository,
    private val profileRepository: ProfileRepository,
    private val photoStore: PhotoStore,
    private val barcodeDecoder: BarcodeDecoder,
    private val camera: Camera,
    private val fileSystem: FileSystem,
    val barcodeScanner: BarcodeReader,
    private val settingsStore: PreferenceManager,
    private val pathProvider: AppConfig,
    private val accountId: AccountId,
    private val userId: UserId,
    @Assisted
    private val customerId: CustomerId?
) : ViewModel() {

    // Logger
    private val logger = Logger.withTag("CustomerEditViewModel")

    // Mutable UI state
    private val mutableUiState = MutableStateFlow(CustomerEditUiState())

    /**
     * saveCustomer also reads this snapshot, for the loaded customer's createdAt and the pending
     * photo paths.
     */
    val uiState: StateFlow<CustomerEditUiState> = mutableUiState.asStateFlow()

    /**
     * Guards saveCustomer against overlapping saves; it is set before the coroutine starts and
     * cleared in its finally block.
     */
    private var saveInProgress = false
    /**
     * Holds the coroutine started by findMatchingCustomer, not a save, so a newer lookup can
     * cancel an older one.
     */
    private var saveJob: Job? = null

    @AssistedFactory
    interface ViewModelFactory : ManualViewModelAssistedFactory {
        /**
         * Pass null to open the screen for a new customer.
         */
        fun create(customerId: CustomerId?): CustomerEditViewModel
    }

    init {
        // The customer and the price lists are fetched one after the other in the same coroutine,
        // and the state is updated once both are back.
        if (customerId != null) {
            viewModelScope.launch {
                val customer = customerRepository.getCustomerById(customerId)
                val priceLists = profileRepository.listPriceListProfiles(accountId)

                if (customer != null) {
                    mutableUiState.update { current ->
                        current.copy(
                            customer = customer,
                            loadCustomerState = LoadCustomerState(
                                familyName = customer.familyName,
                                givenNames = customer.givenNames,
                                licenseNumber = customer.licenseNumber,
                                companyName = customer.companyName,
                                accountNumber = customer.accountNumber,
                                taxId = customer.taxId,
                                addressStreet1 = customer.address.address1,
                                addressStreet2 = customer.address.address2,
                                addressCity = customer.address.town,
                                regionState = customer.address.region,
                                postcode = customer.address.postcode,
                                addressCountry = customer.address.country,
                                phoneNumber = customer.phoneNumber,
                                email = customer.email,
                                dateOfBirth = customer.dateOfBirth,
                                expiryDate = customer.licenseExpiry,
                                priceListId = customer.priceListId
                            ),
                            priceLists = priceLists
                        )
                    }
                } else {
                    // When the id finds no customer, only the price lists are shown, and the form
                    // stays unset.
                    mutableUiState.update { current ->
                        current.copy(priceLists = priceLists)
                    }
                }
            }
        } else {
            // A new customer needs only the price lists; the form is left for the user or for
            // license data to fill.
            viewModelScope.launch {
                val priceLists = profileRepository.listPriceListProfiles(accountId)
                mutableUiState.update { current ->
                    current.copy(priceLists = priceLists)
                }
            }
        }

        viewModelScope.launch {
            // The watched folder comes from the "image_folder" setting, and a missing or blank
            // value means no folder is watched.
            val folderPathStr = settingsStore.getValue("image_folder")

            if (!folderPathStr.isNullOrBlank()) {
                // Each image the watcher reports is appended to scannedImages, and removePhoto
                // takes paths back out.
                fileSystem.watchFolder(Path(folderPathStr)) { image ->
                    mutableUiState.update { it.copy(scannedImages = it.scannedImages + image) }
                }
            }
        }

        // Collected in viewModelScope for the ViewModel's lifetime, so live scans can overwrite
        // the form at any time.
        barcodeScanner.barcodes().onEach { result ->
            when (result) {
                is BarcodeResult.BarcodeSuccess -> {
                    val barcode = result.value
                    // Only a driver's license result fills the form, and any other decoded barcode
                    // type just shows a message.
                    if (barcode is DriversLicense) {
                        applyLicenseData(barcode)
                    } else {
                        messageSink.show(textMessage("Invalid barcode type"))
                    }
                }

                is BarcodeResult.BarcodeError -> {
                    // Reader errors are both logged and shown to the user, with the reader's own
                    // message included.
                    logger.e { "Barcode parsing error: ${result.message}" }
                    messageSink.show(textMessage("Barcode error: ${result.message}"))
                }
            }
        }.launchIn(viewModelScope)
    }


    /**
     * Saves the customer data.
     */
    fun saveCustomer(customerState: LoadCustomerState) {
        // A second tap while a save is running is dropped rather than queued.
        if (saveInProgress) {
            return
        }

        saveInProgress = true
        viewModelScope.launch {
            try {
                logger.d { "Saving customer: $customerState" }

                // Editing reuses the existing id, while creating generates a new id for this save,
                // and the photo paths below are stored under that same id.
                val customerIdToUse = customerId ?: CustomerId()
                // Keeps the original creation time of a loaded customer; a new customer, or an id
                // that loaded nothing, gets the current time.
                val createdAt = uiState.value.customer?.createdAt ?: Clock.System.now()

                // The arguments are positional, so their order must follow CustomerSave's
                // constructor exactly.
                val savedCustomer = CustomerSave(
                    customerIdToUse,
                    accountId,
                    customerState.familyName,
                    customerState.givenNames,
                    customerState.licenseNumber,
                    customerState.expiryDate,
                    customerState.dateOfBirth,
                    customerState.addressStreet1,
                    customerState.addressStreet2,
                    customerState.addressCity,
                    customerState.regionState,
                    customerState.postcode,
                    customerState.addressCountry,
                    customerState.phoneNumber,
                    customerState.email,
                    false,
                    customerState.priceListId,
                    customerState.companyName,
                    customerState.accountNumber,
                    customerState.taxId,
                    createdAt
                )

                // The photos are stored only after this insert returns, and if it throws, no
                // photos are stored and customerSaved is not set.
                customerRepository.insertCustomer(userId, savedCustomer)

                // Only photos set or copied during this session are written; an unchanged photo is
                // left as stored.
                uiState.value.updatedFront?.let { it ->
                    photoStore.savePath(
                        accountId,
                        userId,
                        customerIdToUse,
                        LicensePictureLabel.Front,
                        it
                    )
                }
                uiState.value.updatedBack?.let { it ->
                    photoStore.savePath(
                        accountId,
                        userId,
                        customerIdToUse,
                        LicensePictureLabel.Back,
                        it
                    )
                }

                // The UI learns that saving finished from customerSaved, which is set only after
                // the insert and both photo writes complete.
                mutableUiState.update { current ->
                    current.copy(customerSaved = customerIdToUse)
                }
            } finally {
                // Runs on success, failure or cancellation, so a failed save can be retried.
                saveInProgress = false
            }
        }
    }

    /**
     * Sets the front photo, removing the capture unless it should be kept.
     */
    fun setFrontPhoto(path: Path, keepCapture: Boolean) {
        viewModelScope.launch {
            // With keepCapture false, the camera's capture at this path is removed before the path
            // is stored as the front photo.
            if (!keepCapture) {
                camera.removeImage(path)
            }
            mutableUiState.update { current ->
                current.copy(updatedFront = path)
            }
        }
    }

    /**
     * Copies the picked file to a fresh app image path and uses the copy as the front photo; no
     * barcode is read from the front.
     */
    fun copyFrontPhoto(path: Path) {
        viewModelScope.launch {
            val destinationPath = pathProvider.getImagePath()
            fileSystem.copyFile(path, destinationPath)
            mutableUiState.update { current ->
                current.copy(updatedFront = destinationPath)
            }
        }
    }

    /**
     * Sets the back photo. Scanned barcode text is parsed directly; otherwise the
     * barcode is decoded from a copy of the image.
     */
    fun setBackPhoto(path: Path, keepCapture: Boolean, text: String?) {
        viewModelScope.launch {
            // Text the scanner already read is parsed directly, and no image decoding is done.
            if (text != null) {
                handleRawBarcode(text)
            } else {
                // Decoding works on a copy at a fresh app image path, not on the original capture.
                val destinationPath = pathProvider.getImagePath()
                fileSystem.copyFile(path, destinationPath)
                // Runs as a child coroutine, so the capture removal and the updatedBack update
                // below do not wait for decoding to finish.
                launch {
                    decodeBarcode(destinationPath)
                }
            }
            if (!keepCapture) {
                camera.removeImage(path)
            }
            mutableUiState.update { current ->
                current.copy(updatedBack = path)
            }
        }
    }

    /**
     * Unlike setBackPhoto, this stores the copy as the back photo first and then decodes that copy
     * in the same coroutine.
     */
    fun copyBackPhoto(path: Path) {
        viewModelScope.launch {
            val destinationPath = pathProvider.getImagePath()
            fileSystem.copyFile(path, destinationPath)
            mutableUiState.update { current ->
                current.copy(updatedBack = destinationPath)
            }
            decodeBarcode(destinationPath)
        }
    }

    private fun handleRawBarcode(
        raw: String
    ) {
        // A parse failure goes into the errorMessages state list, not to the message sink used by
        // the live reader.
        when (val result = parseDriversLicense(raw)) {
            is LicenseParseResult.Success -> {
                applyLicenseData(result.license)
            }

            is LicenseParseResult.Failure -> {
                addError(TextErrorMessage(message = result.message))
            }
        }
    }

    /**
     * Decodes the PDF417 barcode in the image at the given path and applies its data.
     */
    private suspend fun decodeBarcode(path: Path) {
        // Only PDF417 barcodes are searched for in the image.
        when (val result = barcodeDecoder.decodeBarcode(path, BarcodeFormat.PDF417)) {

            is BarcodeDecodeResult.Success -> {
                val raw = result.data
                handleRawBarcode(raw)
            }

            is BarcodeDecodeResult.Failure -> {
                when (result.reason) {
                    // A photo with no barcode is accepted silently, and the form is left as it
                    // was.
                    BarcodeDecodeResult.FailureReason.NoBarcode -> Unit

                    // An image that cannot be read asks the user to retake it, and the photo path
                    // is still kept.
                    BarcodeDecodeResult.FailureReason.UnreadableImage -> {
                        messageSink.show(
                            textMessage("Couldn't read the license image. Please retake the photo.")
                        )
                    }
                }
            }
        }
    }

    /**
     * Called for live scans, for parsed raw text and for decoded photos. For example, firstName
     * "Ann" with middleNames "Marie" gives givenNames "Ann Marie", while blank middleNames gives
     * just "Ann". A null addressStreet2 becomes "".
     */
    fun applyLicenseData(license: DriversLicense) {
        logger.d { "Setting values: $license" }

        // This replaces the whole form. Company, account number, tax id, phone, email and price
        // list are reset to null, because a license supplies none of them.
        mutableUiState.update { current ->
            current.copy(
                loadCustomerState = LoadCustomerState(
                    familyName = license.familyName,
                    givenNames = listOfNotNull(license.firstName, license.middleNames)
                        .filter { it.isNotBlank() }.joinToString(" "),
                    licenseNumber = license.idNumber,
                    companyName = null,
                    accountNumber = null,
                    taxId = null,
                    addressStreet1 = license.addressStreet,
                    addressStreet2 = license.addressStreet2 ?: "",
                    addressCity = license.addressCity,
                    regionState = license.addressState,
                    postcode = license.addressPostalCode,
                    addressCountry = license.country,
                    phoneNumber = null,
                    email = null,
                    dateOfBirth = license.dateOfBirth,
                    expiryDate = license.expirationDate,
                    priceListId = null
                )
            )
        }
    }

    /**
     * Removes the path from scannedImages only, and the file itself is not touched.
     */
    fun removePhoto(path: Path) {
        mutableUiState.update { uiState ->
            uiState.copy(scannedImages = uiState.scannedImages - path)
        }
    }

    /**
     * Shows the error at once through the message sink, unlike addError, which keeps it in the
     * state.
     */
    fun showMessage(error: ErrorMessage) {
        messageSink.show(errorMessage(error))
    }

    /**
     * Errors build up in the state list; nothing here ever removes them.
     */
    fun addError(error: ErrorMessage) {
        mutableUiState.update { uiState ->
            uiState.copy(errorMessages = uiState.errorMessages + error)
        }
    }

    fun findMatchingCustomer(customerState: LoadCustomerState) {
        saveJob?.cancel()
        // Cancels the previous lookup first, so a stale query cannot overwrite the result of a
        // newer one.
        saveJob = viewModelScope.launch {
            val familyName = customerState.familyName
            val givenNames = customerState.givenNames
            val licenseNumber = customerState.licenseNumber
            // Look for another customer with matching details, skipping the one being edited
            val matchedCustomer = if (familyName.isNullOrBlank() && licenseNumber.isNullOrBlank()) {
                null
            } else {
                val matchingCustomers =
                    customerRepository.checkForCustomer(
                        accountId,
                        familyName?.ifBlank { null },
                        givenNames?.ifBlank { null },
                        licenseNumber?.ifBlank { null }
                    )
                // Skips the customer being edited; when creating, customerId is null, so the first
                // match is used.
                matchingCustomers.firstOrNull { it.id != customerId }
            }
            mutableUiState.update { current ->
                current.copy(matchedCustomer = matchedCustomer)
            }
            // Cleared once the result is published, so a later call has nothing to cancel.
            saveJob = null
        }
    }

    // Clears the loaded customer form values
    fun resetState() {
        // The loaded customer, price lists, photos and errors stay as they are; only the form
        // values are cleared.
        mutableUiState.update { current ->
            current.copy(loadCustomerState = null)
        }
    }
}
