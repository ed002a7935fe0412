/*
 * Holds the commodity edit screen's state in one state flow, which coroutines in the view model
 * scope update. On creation it follows the user's edit permission and loads the account, the
 * categories, the commodity list and, when an id is given, the stored commodity. Save and delete
 * set busy, call the repository, and then either set navigateBack or report a failure through the
 * message sink.
 */
package com.dortano.compose.screens.commodity

import com.dortano.compose.util.textMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.loadAccount
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.permissionFlow
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommoditySave
import com.dortano.core.model.Permission
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.compose.app.SessionScope
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommodityEditViewModel @AssistedInject constructor(
    private val commodityRepository: CommodityFilterSource,
    private val accountRepository: AccountRepository,
    adjustmentRepository: AdjustmentRepository,
    accessChecker: AccessChecker,
    private val messageChannel: MessageSink,
    private val accountId: AccountId,
    userId: UserId,
    @Assisted private val commodityId: Uuid?,
) : ViewModel() {

    /**
     * Seeded with the injected account id, so that field is set before any load finishes; internal
     * visibility lets code in the same module write it, while others read the state flow below.
     */
    internal val mutableState = MutableStateFlow(CommodityUiState(accountId = accountId))
    val state = mutableState.asStateFlow()

    init {
        // Track whether the user may edit commodities.
        viewModelScope.launch {
            // Collects for as long as the view model lives, so canEdit tracks later permission
            // changes.
            accessChecker.permissionFlow(userId, Permission.EDIT_COMMODITIES)
                .collect { canEdit ->
                    mutableState.update { currentState ->
                        currentState.copy(canEdit = canEdit)
                    }
                }
        }
        // Start loading the commodity data.
        viewModelScope.launch {
            // Warning - no handling for retry of account load if it fails.
            val account = loadAccount(accountRepository, accountId.value, messageChannel) ?: return@launch

            // If the account load returns null the coroutine has already returned above, leaving
            // loaded unset and these lists empty of new data.
            val categories = adjustmentRepository.getCategories(accountId)
            val commodities = commodityRepository.getCommodities(accountId)
            // The let block ends with update, which returns Unit, so the elvis branch runs only
            // when commodityId is null and leaves commodity as it was.
            commodityId?.let {
                val commodity = commodityRepository.getCommodity(it)
                mutableState.update { currentState ->
                    currentState.copy(
                        defaultUnitOfMeasure = account.defaultUnitOfMeasure,
                        commodity = commodity,
                        loaded = true,
                        categories = categories,
                        commodities = commodities,
                    )
                }
            }
                ?:                 mutableState.update { currentState ->
                currentState.copy(
                    defaultUnitOfMeasure = account.defaultUnitOfMeasure,
                    loaded = true,
                    categories = categories,
                    commodities = commodities,
                )
            }
        }
    }

    fun save(commoditySave: CommoditySave) {
        // Reads the current snapshot, so a repeated tap while busy, or any call while canEdit is
        // false, does nothing.
        if (state.value.busy || !state.value.canEdit) {
            return
        }

        // busy is set before the coroutine starts, so a second call made in between already sees
        // it and returns.
        mutableState.update { currentState ->
            currentState.copy(busy = true)
        }

        viewModelScope.launch {
            when (val result = commodityRepository.save(commoditySave)) {
                is SaveResult.Success -> {
                    mutableState.update { currentState ->
                        currentState.copy(navigateBack = true)
                    }
                }

                is SaveResult.NetworkError -> {
                    messageChannel.show(textMessage("Network error"))
                }

                is SaveResult.ServerError -> {
                    messageChannel.show(textMessage("Server error: ${result.message}"))
                }
            }

            // Runs after every result branch, including success, so busy is always cleared.
            mutableState.update { currentState ->
                currentState.copy(busy = false)
            }
        }
    }

    fun delete() {
        if (state.value.busy || !state.value.canEdit) {
            return
        }

        mutableState.update { currentState ->
            currentState.copy(busy = true)
        }
        viewModelScope.launch {
            // With a null commodityId nothing is deleted, yet the state below still asks the
            // screen to navigate back.
            commodityId?.let { commodityRepository.delete(it) }
            mutableState.update { currentState ->
                currentState.copy(busy = false, navigateBack = true)
            }
        }
    }

    /**
     * Creates the view model for a commodity; a null id starts without a stored commodity.
     */
    @AssistedFactory
    @ManualViewModelAssistedFactoryKey(ViewModelFactory::class)
    @ContributesIntoMap(SessionScope::class)
    interface ViewModelFactory : ManualViewModelAssistedFactory {
        /**
         * Only the commodity id is passed here; every other constructor value comes from
         * injection.
         */
        fun create(commodityId: Uuid?): CommodityEditViewModel
    }

}
