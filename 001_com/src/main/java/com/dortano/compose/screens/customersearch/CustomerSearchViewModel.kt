/*
 * Backs a customer search screen with three paged lists, all scoped to the injected accountId and
 * cached in viewModelScope until the ViewModel is cleared. Typing updates searchQuery, which
 * restarts the customer search, while the other two lists are built once at construction.
 */
package com.dortano.compose.screens.customersearch

import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.cachedIn
import com.dortano.core.data.BuyerRepository
import com.dortano.core.data.CarrierRepository
import com.dortano.core.data.CustomerRepository
import com.dortano.core.model.AccountId
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest

class CustomerSearchViewModel @AssistedInject constructor(
    customerRepository: CustomerRepository,
    ticketRepository: BuyerRepository,
    orderRepository: CarrierRepository,
    private val accountId: AccountId,
    @Assisted userId: Uuid?,
) : ViewModel() {
    @AssistedFactory
    interface Factory : ManualViewModelAssistedFactory {
        fun create(userId: Uuid?): CustomerSearchViewModel
    }

    val searchQuery = MutableStateFlow("")
    /**
     * The StateFlow emits its initial empty string at once, so a search with an empty query runs
     * on first collection. Equal consecutive queries are dropped, and transformLatest cancels the
     * previous search when a new query arrives.
     */
    val searchResults = searchQuery
        .transformLatest { query ->
            emitAll(
                customerRepository.search(
                    accountId = accountId,
                    bizTypes = query,
                    cityRef = userId,
                    pageSize = 20,
                )
            )
        }
        .cachedIn(viewModelScope)

    val pagedItems = ticketRepository
        .customers(
            accountId = accountId,
            pageSize = 20,
        )
        .cachedIn(viewModelScope)

    val pagedHistory = orderRepository
        .carriers(
            accountId = accountId,
            pageSize = 20,
        )
        .cachedIn(viewModelScope)
}
