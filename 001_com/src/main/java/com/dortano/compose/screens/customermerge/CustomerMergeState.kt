package com.dortano.compose.screens.customermerge

import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerId
import org.jetbrains.compose.resources.StringResource

/** Represents the various states of the customer merge screen. */
sealed interface CustomerMergeState {

    /** A long-running operation is ongoing. */
    data class Busy(val messageRes: StringResource) : CustomerMergeState

    /**
     * The merge was successful.
     * @property customerId The ID of the final, merged customer.
     */
    data class Done(val customerId: CustomerId) : CustomerMergeState

    /**
     * The screen is ready for presenting both customers to be merged and choosing how to merge.
     * @property customer1 First customer to merge.
     * @property customer2 Second customer to merge.
     **/
    data class ShowingCustomers(val customer1: Customer, val customer2: Customer) : CustomerMergeState
}
