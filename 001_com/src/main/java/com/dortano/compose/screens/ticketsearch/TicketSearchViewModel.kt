/*
 * Runs a paged ticket search driven by search arguments kept in saved state and by the selected
 * location. updateArguments writes both the state flow and the saved handle. The pipeline
 * debounces text changes, merges them with the other argument fields and the location, and each
 * new combination cancels the running search. Each new search gets a fresh generation number. The
 * paged results are cached in the view model scope, so all collectors share one stream.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.serialization.saved
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.map
import androidx.savedstate.serialization.SavedStateConfiguration
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.TicketRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

@AssistedInject
class TicketSearchViewModel(
    internal val repository: TicketRepository,
    searchHistory: AdjustmentRepository,
    locations: CommodityFilterSource,
    preferenceManager: PreferenceManager,
    internal val uuid: AccountId,
    @Assisted handle: SavedStateHandle,
) : ViewModel() {

    /**
     * Read from the saved state handle when a value is present, otherwise a default arguments
     * object. Every update writes it back, so the search survives process recreation.
     */
    private var savedSearchArguments by handle.saved(
        serializer = TicketSearchArguments.serializer(),
        configuration = SavedStateConfiguration.DEFAULT,
    ) { TicketSearchArguments() }

    private val searchHistoryFlow = searchHistory.observeAdjustments(uuid)

    private val locationsFlow = locations.observeCommodities(uuid)

    /**
     * Starts from the saved value, and every pipeline below reads from this flow.
     */
    private val mutableArguments = MutableStateFlow(savedSearchArguments)

    val arguments = mutableArguments.asStateFlow()

    // Query text is debounced unless it is empty; the other arguments apply at once.
    private val argumentsFlow = combine(
        mutableArguments
            .map { it.text }
            .distinctUntilChanged()
            .debounce { text -> if (text.isEmpty()) 0L else 250L },
        mutableArguments
            .map { it.copy(text = "") }
            .distinctUntilChanged(),
        ::transformArguments,
    )

    /**
     * Starts at 0, so the first search is tagged 1, the second 2, and so on.
     */
    internal var generation = 0

    /**
     * transformLatest cancels the running search when either the location or the arguments change,
     * so only pages from the newest pair flow out. cachedIn keeps the latest pages for new
     * collectors until the view model scope ends.
     */
    val pagingData: Flow<PagingData<TicketSearchResult>> =
        combine(preferenceManager.selectedLocation(), argumentsFlow, ::transformLocation)
            .transformLatest { transformPair(it) }
            .cachedIn(viewModelScope)

    private suspend fun FlowCollector<PagingData<TicketSearchResult>>.transformPair(
        pair: Pair<LocationId?, TicketSearchArguments>,
    ) {
        // Copied into a local first, so every page of this search keeps its tag even after a later
        // search bumps the field. For example, pages of search 2 keep the key prefix 2 while
        // search 3 starts.
        val currentGeneration = ++generation
        emitAll(
            searchTickets(pair.first, pair.second)
                .map { page -> page.map { ticket -> ticketResult(ticket, currentGeneration) } },
        )
    }

    private fun searchTickets(location: LocationId?, arguments: TicketSearchArguments) =
        repository.search(location, arguments, uuid)

    /**
     * If the new arguments equal the current state value, the state flow does not emit them, so no
     * new search starts.
     */
    fun updateArguments(arguments: TicketSearchArguments) {
        mutableArguments.value = arguments
        savedSearchArguments = arguments
    }

    fun getSearchHistory() = searchHistoryFlow

    fun getLocations() = locationsFlow

    @AssistedFactory
    interface Factory : dev.zacsweers.metrox.viewmodel.ViewModelAssistedFactory, ManualViewModelAssistedFactory {

        /**
         * Builds a SavedStateHandle from the creation extras and passes it to the assisted create
         * below.
         */
        override fun create(extras: CreationExtras): TicketSearchViewModel =
            create(extras.createSavedStateHandle())

        fun create(handle: SavedStateHandle): TicketSearchViewModel
    }
}
