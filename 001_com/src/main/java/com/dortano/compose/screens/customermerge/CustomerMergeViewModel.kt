/*
 * Runs the customer merge screen. On creation it loads the two customers by ID and publishes them.
 * When the user picks which customer survives, it runs the merge use case. All progress goes
 * through one MutableStateFlow, moving from Busy while loading, to ShowingCustomers, to Busy while
 * merging, to Done. The nested factories plug into Metro assisted injection: ViewModelFactoryImpl
 * passes the two IDs supplied at runtime to InjectingFactory, which adds the injected repository,
 * use case and user ID.
 */
package com.dortano.compose.screens.customermerge

import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.loadingCustomers
import com.dortano.compose.generated.resources.mergingCustomers
import com.dortano.core.data.CustomerRepository
import com.dortano.core.domain.usecase.MergeCustomersUseCase
import com.dortano.core.model.CustomerId
import com.dortano.core.model.UserId
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metro.Provider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@AssistedInject
class CustomerMergeViewModel(
    customerRepo: CustomerRepository,
    private val mergeUseCase: MergeCustomersUseCase,
    private val userId: UserId,
    @Assisted private val keepId: CustomerId,
    @Assisted private val removeId: CustomerId,
) : ViewModel() {

    /**
     * Starts as Busy with the loading message, so the screen has a state before the lookups
     * finish.
     */
    private val _state = MutableStateFlow<CustomerMergeState>(
        CustomerMergeState.Busy(Res.string.loadingCustomers),
    )
    val state: StateFlow<CustomerMergeState> = _state

    init {
        viewModelScope.launch {
            // The two lookups run one after the other in the same coroutine.
            val keep = customerRepo.getCustomer(keepId)
            val remove = customerRepo.getCustomer(removeId)
            // The screen moves on only when both lookups return a customer; if either is null, the
            // loading state stays.
            if (keep != null && remove != null) {
                _state.value =
                    CustomerMergeState.ShowingCustomers(customer1 = keep, customer2 = remove)
            }
        }
    }

    /**
     * The chosen ID survives and the other is removed. For example, with keepId A and removeId B,
     * passing B keeps B and removes A.
     */
    fun mergeCustomers(customerId: CustomerId) {
        val keep = customerId
        val remove = if (customerId == keepId) removeId else keepId
        // Set before launching, so the screen switches to the merging message at once, ahead of
        // the suspended merge.
        _state.value = CustomerMergeState.Busy(Res.string.mergingCustomers)
        viewModelScope.launch {
            mergeUseCase.execute(userId, keep, remove)
            // Reached only after execute returns, so Done carries the surviving ID.
            _state.value = CustomerMergeState.Done(keep)
        }
    }

    @AssistedFactory
    interface Factory : ManualViewModelAssistedFactory {
        fun create(keepId: CustomerId, removeId: CustomerId): CustomerMergeViewModel

        /** [Factory] that hands creation over to an [InjectingFactory]. */
        class ViewModelFactoryImpl private constructor(private val delegate: InjectingFactory) : Factory {
            /**
             * Passes both IDs unchanged to the wrapped InjectingFactory.
             */
            override fun create(keepId: CustomerId, removeId: CustomerId): CustomerMergeViewModel =
                delegate.create(keepId, removeId)

            companion object {
                @JvmStatic
                fun create(delegate: InjectingFactory): Provider<Factory> =
                    dev.zacsweers.metro.internal.InstanceFactory(ViewModelFactoryImpl(delegate))
            }
        }
    }

    /** Builds view models from the injected dependency providers. */
    class InjectingFactory private constructor(
        private val customerRepoProvider: Provider<CustomerRepository>,
        private val mergeUseCaseProvider: Provider<MergeCustomersUseCase>,
        private val userIdProvider: Provider<UserId>,
    ) {
        /**
         * Each call invokes the providers again, so each view model gets whatever instances the
         * providers return at that moment.
         */
        fun create(keepId: CustomerId, removeId: CustomerId) = CustomerMergeViewModel(
            customerRepo = customerRepoProvider.invoke(),
            mergeUseCase = mergeUseCaseProvider.invoke(),
            userId = userIdProvider.invoke(),
            keepId = keepId,
            removeId = removeId,
        )

        companion object {
            @JvmStatic
            fun create(
                customerRepoProvider: Provider<CustomerRepository>,
                mergeUseCaseProvider: Provider<MergeCustomersUseCase>,
                userIdProvider: Provider<UserId>,
            ): InjectingFactory = InjectingFactory(customerRepoProvider, mergeUseCaseProvider, userIdProvider)

            // Builds a view model straight from ready instances, without the providers.
            @JvmStatic
            fun newInstance(
                customerRepo: CustomerRepository,
                mergeUseCase: MergeCustomersUseCase,
                userId: UserId,
                keepId: CustomerId,
                removeId: CustomerId,
            ): CustomerMergeViewModel = CustomerMergeViewModel(
                customerRepo = customerRepo,
                mergeUseCase = mergeUseCase,
                userId = userId,
                keepId = keepId,
                removeId = removeId,
            )
        }
    }
}
