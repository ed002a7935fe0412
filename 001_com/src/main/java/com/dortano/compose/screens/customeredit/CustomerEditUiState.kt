/*
 * Carries the customer edit screen's state as one immutable value: the customer, price lists,
 * image paths, errors, a matching customer and the saved customer's id.
 */
package com.dortano.compose.screens.customeredit

import com.dortano.core.model.Customer
import com.dortano.core.model.CustomerId
import com.dortano.core.model.ErrorMessage
import com.dortano.core.model.price.PriceList
import kotlinx.io.files.Path

/**
 * Every field has a default, so CustomerEditUiState() gives an empty starting state.
 */
data class CustomerEditUiState(
    val customer: Customer? = null,
    val loadCustomerState: LoadCustomerState? = null,
    val priceLists: List<PriceList> = emptyList(),
    val updatedFront: Path? = null,
    val updatedBack: Path? = null,
    val scannedImages: List<Path> = emptyList(),
    val errorMessages: List<ErrorMessage> = emptyList(),
    val matchedCustomer: Customer? = null,
    val customerSaved: CustomerId? = null,
)
