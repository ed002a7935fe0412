/*
 * Holds the edit-screen state for one carrier and writes saves through the repository. With an
 * existing id, construction loads that carrier asynchronously and only then marks the state ready.
 * With a null id, the state is ready at once for a new carrier. save launches at most one
 * repository write at a time and records the saved id, which also blocks any further save.
 */
package com.dortano.compose.screens.carrieredit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.core.data.CarrierRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.CarrierSave
import com.dortano.core.model.UserId
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@AssistedInject
class CarrierEditViewModel(
  private val carrierRepository: CarrierRepository,
  private val userId: UserId,
  private val accountId: AccountId,
  @Assisted private val existingCarrierId: Uuid?,
) : ViewModel() {

  @AssistedFactory
  @ManualViewModelAssistedFactoryKey(ViewModelFactory::class)
  @ContributesIntoMap(SessionScope::class)
  interface ViewModelFactory : ManualViewModelAssistedFactory {
    fun create(
      @Assisted existingCarrierId: Uuid?,
    ): CarrierEditViewModel
  }

  private val mutableState = MutableStateFlow(
    CarrierEditUiState(newOfflineCarrierAccountId = accountId),
  )
  val state: StateFlow<CarrierEditUiState> = mutableState.asStateFlow()

  /**
   * Marks that a save coroutine is already in flight. It is cleared only after the write and the
   * state update complete.
   */
  private var saveRequested = false

  init {
    if (existingCarrierId != null) {
      viewModelScope.launch {
        val carrier = carrierRepository.getCarrier(
          carrierId = existingCarrierId,
        )

        mutableState.update {
          it.copy(
            carrier = carrier,
            ready = true,
          )
        }
      }
    } else {
      mutableState.update {
        it.copy(
          ready = true,
        )
      }
    }
  }

  fun save(
    carrier: CarrierSave,
  ) {
    val existingState = state.value

    // Both checks are needed: savedCarrierId is set only after the write finishes, so without
    // saveRequested a double tap before then would start two saves. Once savedCarrierId is
    // non-null, every later call does nothing.
    if (!saveRequested && existingState.savedCarrierId == null) {
      saveRequested = true

      viewModelScope.launch {
        carrierRepository.save(
          userId = userId,
          carrier = carrier,
        )

        mutableState.update {
          it.copy(
            savedCarrierId = carrier.id,
          )
        }

        saveRequested = false
      }
    }
  }
}
