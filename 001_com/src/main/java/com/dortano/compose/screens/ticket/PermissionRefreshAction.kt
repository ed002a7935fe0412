/*
 * Runs as a suspend function: it fetches the store's profile through the access checker, then
 * writes two permission flags into the view model's UI state.
 */
package com.dortano.compose.screens.ticket

import com.dortano.core.data.AccessChecker
import com.dortano.core.model.Permission

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

// Loads the profile for the view model's store and refreshes the create and payment options.
internal class PermissionRefreshAction(
    private val accessChecker: AccessChecker,
    private val viewModel: TicketViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null profile ends the call early, leaving the UI state unchanged.
        val profile = accessChecker.loadProfile(viewModel.storeId) ?: return

        // Only the two flags change; the copy keeps all other state fields.
        viewModel.uiState.update { current ->
            current.copy(
                isCreateOptionEnabled = profile.hasPermission(Permission.CREATE_ITEM),
                isPaymentOptionEnabled = profile.hasPermission(Permission.CREATE_PAYMENT)
            )
        }
    }
}
