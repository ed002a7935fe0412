/*
 * Backs a checkout screen for one cart by exposing repository streams of tickets, packages, a
 * coupon and a commodity summary for that cart. The first three of these feed a running weight
 * total. submit sends the latest loaded tickets and packages with a caller-supplied weight and
 * note, and a flag allows only one send at a time. A separate list of selected screen events can
 * only be shrunk here. Instances come through Factory, whose FactoryImpl defers to Dependencies,
 * which pulls each repository and identifier from its providers and adds the cart id.
 */
package com.dortano.compose.screens.reconcile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.core.common.value.Weight
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.PackageRepository
import com.dortano.core.data.SubmissionRepository
import com.dortano.core.data.TicketRepository2
import com.dortano.core.model.AccountId
import com.dortano.core.model.Commodity
import com.dortano.core.model.UserId
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.internal.InstanceFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The constructor is private, so the Dependencies companion is the only shown way to build one.
 */
class CheckoutViewModel private constructor(
    summaryRepository: CommodityFilterSource,
    lineItemRepository: PackageRepository,
    ticketRepository: TicketRepository2,
    private val submissions: SubmissionRepository,
    private val accountId: AccountId,
    private val userId: UserId,
    private val cartId: Uuid,
) : ViewModel() {
    /**
     * True means no submission is running; submit flips it to false for the duration of a send,
     * and the finally block sets it back.
     */
    private val submittingFlow = MutableStateFlow(true)
    val submitting: StateFlow<Boolean> = submittingFlow

    /**
     * Eager sharing with a null start lets callers tell "not loaded yet" apart from an empty list;
     * collection starts when the view model is built and stops with viewModelScope.
     */
    val tickets = ticketRepository.observeTickets(cartId).stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val lineItems =
        lineItemRepository.observePackages(cartId).stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * This flow is returned as is rather than shared, so each collector collects the repository
     * flow itself.
     */
    val summary: Flow<Commodity> = summaryRepository.observeCommodity(cartId)
    val coupons = submissions.observeCoupon(cartId)

    // Coupon weight plus the ticket weights, minus the package weights.
    val total = combine(tickets, lineItems, coupons) { tickets, lineItems, coupon ->
        val coupon = coupon?.amount ?: Weight.zero()
        // Null lists, a missing coupon and packages with no net each count as zero. For example, a
        // coupon of 5, tickets of 3 and 4, and package nets of 2 and null give 5 + 7 - 2 = 10. The
        // first value appears once the coupon flow has emitted, since both state flows already
        // hold null.
        coupon +
                (tickets?.fold(Weight.zero()) { w, t -> w + t.weight } ?: Weight.zero()) -
                (lineItems?.fold(Weight.zero()) { w, t -> w + (t.net ?: Weight.zero()) } ?: Weight.zero())
    }

    fun submit(weight: Weight, note: String) {
        // Nothing happens until both lists have loaded. The values are captured here, so later
        // emissions don't change what is sent.
        val currentTickets = tickets.value ?: return
        val currentLineItems = lineItems.value ?: return
        // Only one submission runs at a time.
        if (submittingFlow.compareAndSet(true, false)) {
            viewModelScope.launch {
                try {
                    // A blank or whitespace-only note is sent as null.
                    submissions.submit(
                        accountId,
                        cartId,
                        currentTickets,
                        currentLineItems,
                        weight,
                        note.takeUnless(String::isBlank),
                        userId,
                    )
                } finally {
                    // This runs on success, exception or cancellation, so the flag can't stay
                    // false after a failed send.
                    submittingFlow.value = true
                }
            }
        }
    }

    private val mutableSelectedItems = MutableStateFlow(emptyList<ReconcileScreenEvent>())
    val selectedItems = mutableSelectedItems.asStateFlow()

    /**
     * Drops every entry equal to event; the list is unchanged if the event isn't present.
     */
    fun removeSelection(event: ReconcileScreenEvent) {
        mutableSelectedItems.update { list -> list.filter { e -> e != event } }
    }

    /**
     * Builds a view model from a cart id alone, while everything else comes from injected
     * providers.
     */
    interface Factory : ManualViewModelAssistedFactory {
        fun create(cartId: Uuid): CheckoutViewModel

        class FactoryImpl private constructor(
            private val dependencies: Dependencies,
        ) : Factory {
            companion object {
                /**
                 * Wraps a single FactoryImpl in an InstanceFactory, so the returned provider hands
                 * out the same factory each time.
                 */
                @JvmStatic
                fun newFactory(dependencies: Dependencies): Provider<Factory> =
                    InstanceFactory(FactoryImpl(dependencies))
            }

            override fun create(cartId: Uuid): CheckoutViewModel = dependencies.create(cartId)
        }
    }

    /**
     * Holds providers rather than instances. create invokes each provider again, so every view
     * model gets whatever the providers yield at that moment.
     */
    class Dependencies private constructor(
        private val summaryRepositoryProvider: Provider<CommodityFilterSource>,
        private val lineItemRepositoryProvider: Provider<PackageRepository>,
        private val ticketRepositoryProvider: Provider<TicketRepository2>,
        private val submissionRepositoryProvider: Provider<SubmissionRepository>,
        private val accountIdProvider: Provider<AccountId>,
        private val userIdProvider: Provider<UserId>,
    ) {
        companion object {
            @JvmStatic
            fun of(
                summaryRepositoryProvider: Provider<CommodityFilterSource>,
                lineItemRepositoryProvider: Provider<PackageRepository>,
                ticketRepositoryProvider: Provider<TicketRepository2>,
                submissionRepositoryProvider: Provider<SubmissionRepository>,
                accountIdProvider: Provider<AccountId>,
                userIdProvider: Provider<UserId>,
            ): Dependencies = Dependencies(
                summaryRepositoryProvider,
                lineItemRepositoryProvider,
                ticketRepositoryProvider,
                submissionRepositoryProvider,
                accountIdProvider,
                userIdProvider,
            )

            @JvmStatic
            fun newInstance(
                summaryRepository: CommodityFilterSource,
                lineItemRepository: PackageRepository,
                ticketRepository: TicketRepository2,
                submissionRepository: SubmissionRepository,
                accountId: AccountId,
                userId: UserId,
                cartId: Uuid,
            ): CheckoutViewModel {
                // Arguments are passed by name, so their order differing from the constructor's is
                // harmless.
                return CheckoutViewModel(
                    summaryRepository = summaryRepository,
                    lineItemRepository = lineItemRepository,
                    ticketRepository = ticketRepository,
                    submissions = submissionRepository,
                    cartId = cartId,
                    userId = userId,
                    accountId = accountId,
                )
            }
        }

        fun create(cartId: Uuid): CheckoutViewModel = newInstance(
            summaryRepository = summaryRepositoryProvider(),
            lineItemRepository = lineItemRepositoryProvider(),
            ticketRepository = ticketRepositoryProvider(),
            submissionRepository = submissionRepositoryProvider(),
            accountId = accountIdProvider(),
            userId = userIdProvider(),
            cartId = cartId,
        )
    }
}
