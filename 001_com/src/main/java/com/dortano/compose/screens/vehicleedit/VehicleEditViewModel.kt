/*
 * Drives a screen that creates or edits one vehicle and its picture. Given a vehicle id,
 * initialization loads the stored vehicle and its picture into the UI state, or flags the vehicle
 * as not found. Without an id, the owner passed in is required and the form is ready at once.
 * Saving writes the form fields, then uploads any picture chosen through onPictureSelected, and
 * finally publishes the saved id in the UI state. The owner id that init sets is read by
 * saveVehicle, which dereferences it.
 */
package com.dortano.compose.screens.vehicleedit

import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.core.data.VehicleRepository
import com.dortano.core.domain.picture.PictureRepository
import com.dortano.core.domain.picture.PictureUploader2
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.Picture
import com.dortano.core.model.UserId
import com.dortano.core.model.VehicleId
import com.dortano.core.model.VehicleSave
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.Path

@AssistedInject
class VehicleEditViewModel(
    private val vehicleRepository: VehicleRepository,
    private val pictureUploader: PictureUploader2,
    private val pictureRepository: PictureRepository,
    private val accountId: AccountId,
    private val userId: UserId,
    @Assisted private val vehicleId: VehicleId?,
    @Assisted private val initialOwnerId: Uuid?
) : ViewModel() {

    /**
     * Supplies the two per-screen values; a null vehicleId means a new vehicle, which then needs a
     * non-null initialOwnerId.
     */
    @AssistedFactory
    interface Factory : ManualViewModelAssistedFactory {
        fun create(vehicleId: VehicleId?, initialOwnerId: Uuid?): VehicleEditViewModel
    }

    private val uiStateFlow = MutableStateFlow(VehicleEditUiState())
    val uiState: StateFlow<VehicleEditUiState> = uiStateFlow.asStateFlow()

    /**
     * Holds the local file picked last; saveVehicle uploads it only when it is non-null.
     */
    private val picturePathFlow = MutableStateFlow<Path?>(null)
    val picturePath = picturePathFlow.asStateFlow()
    /**
     * Owner used for the save, set from the loaded vehicle's customer or from initialOwnerId.
     */
    private var ownerId: Uuid? = null

    init {
        if (vehicleId != null) {
            viewModelScope.launch {
                val vehicle = vehicleRepository.getVehicle(vehicleId)
                val picture = pictureRepository.getPicture(vehicleId)

                if (vehicle != null) {
                    ownerId = vehicle.customerId.value
                    uiStateFlow.update {
                        it.copy(
                            loaded = true,
                            picture = picture,
                            vehicleState = VehicleState(
                                plateNumber = vehicle.plateNumber ?: "",
                                plateState = vehicle.plateState ?: "",
                                make = vehicle.make ?: "",
                                model = vehicle.model ?: "",
                                year = vehicle.year?.toString() ?: "",
                                color = vehicle.color ?: "",
                                vin = vehicle.vin ?: "",
                                description = vehicle.description ?: ""
                            )
                        )
                    }
                } else {
                    // A missing vehicle leaves loaded false and sets notFound instead.
                    uiStateFlow.update { it.copy(notFound = true) }
                }
            }
        } else {
            ownerId = initialOwnerId
            // Throws IllegalArgumentException when a new vehicle is started without an owner.
            require(ownerId != null)
            uiStateFlow.update { it.copy(loaded = true) }
        }
    }

    fun saveVehicle(input: VehicleState) {
        viewModelScope.launch {
            // A new vehicle gets a fresh id on each call, while editing keeps the given id.
            val currentVehicleId = vehicleId ?: VehicleId()
            // Blank fields are stored as null, so year "2019" becomes 2019, while " " or "20a9"
            // becomes null.
            vehicleRepository.saveVehicle(
                VehicleSave(
                    id = currentVehicleId,
                    accountId = accountId,
                    ownerId = CustomerId(ownerId!!),
                    color = input.color.ifBlank { null },
                    description = input.description.ifBlank { null },
                    make = input.make.ifBlank { null },
                    model = input.model.ifBlank { null },
                    plateNumber = input.plateNumber.ifBlank { null },
                    plateState = input.plateState.ifBlank { null },
                    vin = input.vin.ifBlank { null },
                    year = input.year.ifBlank { null }?.toIntOrNull()
                ),
                userId
            )

            // The upload starts only after the vehicle record is saved, and it uses the same
            // vehicle id.
            val pathToUpload = picturePath.value
            if (pathToUpload != null) {
                pictureUploader.uploadPicture(
                    accountId = accountId,
                    userId = userId,
                    vehicleId = currentVehicleId,
                    path = pathToUpload
                )
            }

            // Setting savedVehicleId last signals that the save and any upload have finished.
            uiStateFlow.update { it.copy(savedVehicleId = currentVehicleId) }
        }
    }

    fun onPictureSelected(path: Path) {
        picturePathFlow.value = path
        // Shows the chosen file as the picture before any upload, built from the path text, the
        // account, a vehicle id and the current time.
        uiStateFlow.update {
            it.copy(
                picture = Picture(
                    path.toString(),
                    accountId,
                    (vehicleId ?: VehicleId(Uuid.random())).value, // It will be random on the first save
                    "",
                    "",
                    Clock.System.now(),
                    null,
                )
            )
        }
    }
}
