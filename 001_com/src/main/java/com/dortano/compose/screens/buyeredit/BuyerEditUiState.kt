package com.dortano.compose.screens.buyeredit

import com.dortano.core.model.AccountId
import com.dortano.core.model.Buyer
import com.dortano.core.model.BuyerId

/**
 * For a new buyer, buyer stays null and loaded is set true immediately.
 */
data class BuyerEditUiState(
    val accountId: AccountId,
    val buyer: Buyer? = null,
    val loaded: Boolean = false,
    /** Set to the saved buyer's id once a save has been persisted. */
    val saved: BuyerId? = null,
)
