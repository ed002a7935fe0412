/*
 * Holds the state for moving one item onto another ticket. The open tickets are re-read each time
 * the location preference emits, and the ticket that already holds the item is dropped from them.
 * moveItem uses a ready flag so that only one move runs at a time, and clicks made during a move
 * are ignored. Callers build instances through Factory.Impl, which hands off to Creator, and
 * Creator takes the repositories, preference manager and current user id from providers.
 */
package com.dortano.compose.screens.flow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.core.data.TicketRepository2
import com.dortano.core.data.TicketRepository3
import com.dortano.core.model.LocationId
import com.dortano.core.model.Ticket
import com.dortano.core.model.UserId
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.internal.InstanceFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid

@OptIn(ExperimentalCoroutinesApi::class)
class ItemMoveViewModel private constructor(
    private val repository: TicketRepository2,
    ticketRepository: TicketRepository3,
    preferenceManager: PreferenceManager,
    private val ownerId: Uuid,
    private val itemId: Uuid
): ViewModel() {

    /**
     * True means no move is running. moveItem sets it to false for the whole length of a move.
     */
    private val mutableReadyState: MutableStateFlow<Boolean> = MutableStateFlow(true)

    private val readyState: StateFlow<Boolean> = mutableReadyState

    /**
     * Each new location restarts the ticket query through transformLatest, which cancels the query
     * made for the previous location.
     */
    private val locationFlow: Flow<LocationId> = preferenceManager.locationFlow()

    // Open tickets of the current location, without the ticket the item is on
    val openTickets: Flow<ImmutableList<Ticket>> = locationFlow.transformLatest { locationId ->
        emitAll(
            ticketRepository.openTickets(locationId)
                .combine(ticketRepository.item(itemId)) { tickets, item ->
                    tickets.filterNot { it.id == item!!.id }
                }
                .map { it.toImmutableList() }
        )
    }

    fun moveItem(
        moveToTicketId: Uuid,
        onMoved: () -> Unit
    ) {
        // compareAndSet flips the flag from true to false in one step. With two fast taps, the
        // first tap flips it and launches a move, and the second finds false and does nothing, so
        // only one move is in flight.
        if (mutableReadyState.compareAndSet(expect = true, update = false)) {
            viewModelScope.launch {
                try {
                    // Runs inside viewModelScope, so clearing the view model cancels a move that
                    // has not yet finished.
                    repository.move(
                        ownerId = ownerId,
                        itemId = itemId,
                        moveToTicketId = moveToTicketId
                    )
                    // Called only when move returns normally. If move throws, navigation is
                    // skipped.
                    onMoved()
                } finally {
                    // Runs after success, failure and cancellation alike, so the screen can always
                    // accept a later tap.
                    mutableReadyState.value = true
                }
            }
        }
    }

    /**
     * Callers supply only the item id, and Creator supplies everything else.
     */
    interface Factory : ManualViewModelAssistedFactory {
        /**
         * Only the item id comes from the caller. The other constructor arguments come from
         * Creator.
         */
        fun create(itemId: Uuid) : ItemMoveViewModel

        class Impl private constructor(
            private val creator: Creator
        ) : Factory {
            override fun create(itemId: Uuid): ItemMoveViewModel {
                return creator.create(itemId)
            }

            companion object {
                @JvmStatic
                fun create(creator: Creator): Provider<Factory> {
                    // Puts the single Impl in a Provider for the dependency graph.
                    return InstanceFactory(Impl(creator))
                }
            }
        }
    }

    // Builds view models from the provided dependencies and the given item id
    class Creator private constructor(
        private val repositoryProvider: Provider<TicketRepository2>,
        private val storeProvider: Provider<TicketRepository3>,
        private val locationProvider: Provider<PreferenceManager>,
        private val userIdProvider: Provider<UserId>,
    ) {
        /**
         * Every call invokes each provider again and unwraps the user id into the Uuid stored as
         * ownerId.
         */
        fun create(itemId: Uuid): ItemMoveViewModel {
            return newInstance(
                repository = repositoryProvider.invoke(),
                ticketRepository = storeProvider.invoke(),
                preferenceManager = locationProvider.invoke(),
                ownerId = userIdProvider.invoke().value,
                itemId = itemId,
            )
        }

        companion object {
            @JvmStatic
            fun create(
                repositoryProvider: Provider<TicketRepository2>,
                storeProvider: Provider<TicketRepository3>,
                locationProvider: Provider<PreferenceManager>,
                userIdProvider: Provider<UserId>,
            ): Creator {
                return Creator(repositoryProvider, storeProvider, locationProvider, userIdProvider)
            }

            @JvmStatic
            fun newInstance(
                repository: TicketRepository2,
                ticketRepository: TicketRepository3,
                preferenceManager: PreferenceManager,
                ownerId: Uuid,
                itemId: Uuid,
            ): ItemMoveViewModel {
                // The view model's constructor is private, so this is the only place in the class
                // where instances are made.
                return ItemMoveViewModel(repository, ticketRepository, preferenceManager, ownerId, itemId)
            }
        }
    }
}
