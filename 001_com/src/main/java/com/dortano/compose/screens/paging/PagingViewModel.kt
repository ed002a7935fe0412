/*
 * Builds a view model that pages the carriers for one account id. PagingViewModelFactory is a
 * Metro Factory. Each invoke pulls the repository and the AccountId from their providers, unwraps
 * the id's value to a Uuid, and calls the private constructor through the companion.
 */
package com.dortano.compose.screens.paging

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.dortano.core.data.CarrierRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Carrier
import dev.zacsweers.metro.Provider
import kotlinx.coroutines.flow.Flow
import kotlin.uuid.Uuid

/**
 * Pages through the carriers for an account, 20 per page, cached in the view model scope.
 */
class PagingViewModel private constructor(
    carrierRepository: CarrierRepository,
    private val listId: Uuid,
) : ViewModel() {
    /**
     * cachedIn lets re-collections share already loaded pages instead of reloading them, until
     * viewModelScope is cancelled.
     */
    val pagedItems: Flow<PagingData<Carrier>> =
        carrierRepository.pagedCarriers(listId, pageSize = 20).cachedIn(viewModelScope)

    /**
     * Builds a [PagingViewModel] from the repository and account id providers.
     */
    class PagingViewModelFactory private constructor(
        private val repositoryProvider: Provider<CarrierRepository>,
        private val listIdProvider: Provider<AccountId>
    ) : dev.zacsweers.metro.internal.Factory<PagingViewModel> {
        // Reads a fresh AccountId on every invoke, so the id is taken when each view model is
        // built, not when the factory is.
        override fun invoke(): PagingViewModel =
            PagingViewModelFactory.create(
                repositoryProvider.invoke(),
                listId = listIdProvider.invoke().value
            )

        companion object {
            @JvmStatic
            internal fun create(
                repositoryProvider: Provider<CarrierRepository>,
                listIdProvider: Provider<AccountId>
            ): PagingViewModelFactory = PagingViewModelFactory(repositoryProvider, listIdProvider)

            // The only route to the private constructor, which takes the already unwrapped Uuid.
            @JvmStatic
            internal fun create(
                carrierRepository: CarrierRepository,
                listId: Uuid,
            ): PagingViewModel = PagingViewModel(carrierRepository, listId)
        }
    }
}
