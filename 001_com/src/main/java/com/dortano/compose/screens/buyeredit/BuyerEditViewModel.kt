/*
 * Drives the buyer edit screen: it loads an existing buyer or starts empty, then persists a save
 * and reports it through a single state flow. Repository, user and account come from dependency
 * injection, while the buyer id is passed in at creation through the assisted factory. The UI
 * watches uiState: loaded turns true once any lookup finishes, and saved is filled in after the
 * repository write returns.
 */
package com.dortano.compose.screens.buyeredit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dortano.core.data.BuyerRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.BuyerId
import com.dortano.core.model.BuyerSave
import com.dortano.core.model.UserId

import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@AssistedInject
class BuyerEditViewModel(
    private val repository: BuyerRepository,
    private val userId: UserId,
    private val accountId: AccountId,
    @Assisted private val buyerId: BuyerId?,
) : ViewModel() {
    private val _uiState = MutableStateFlow(BuyerEditUiState(accountId = accountId))
    val uiState: StateFlow<BuyerEditUiState> = _uiState.asStateFlow()

    // Guards against starting a second save while one is in flight.
    private var saving = false

    /**
     * A null id means a new buyer, so loading is marked done at once and buyer stays null.
     */
    init {
        if (buyerId != null) {
            viewModelScope.launch {
                val buyer = repository.getBuyer(buyerId)
                _uiState.update { it.copy(buyer = buyer, loaded = true) }
            }
        } else {
            _uiState.update { it.copy(loaded = true) }
        }
    }

    fun save(buyer: BuyerSave) {
        // Calls made while a save is running, or once saved holds an id, are ignored.
        if (!saving && uiState.value.saved == null) {
            saving = true
            viewModelScope.launch {
                repository.saveBuyer(userId, buyer)
                _uiState.update { it.copy(saved = buyer.id) }
                saving = false
            }
        }
    }

    @AssistedFactory
    @ManualViewModelAssistedFactoryKey(Factory::class)
    @ContributesIntoMap(SessionScope::class)
    interface Factory : ManualViewModelAssistedFactory {
        fun create(buyerId: BuyerId?): BuyerEditViewModel
    }
}
