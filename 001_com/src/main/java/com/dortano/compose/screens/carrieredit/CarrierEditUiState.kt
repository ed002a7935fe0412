package com.dortano.compose.screens.carrieredit

import com.dortano.core.model.AccountId
import com.dortano.core.model.Carrier
import com.dortano.core.model.CarrierId

/**
 * For a new carrier, carrier stays null and ready is set true at once; a new carrier is made in
 * [newOfflineCarrierAccountId]'s account.
 */
data class CarrierEditUiState(
    val newOfflineCarrierAccountId: AccountId,
    val carrier: Carrier? = null,
    val ready: Boolean = false,
    /** Set to the saved carrier's id once a save has been stored. */
    val savedCarrierId: CarrierId? = null,
)
