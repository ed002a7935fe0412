/*
 * When invoked, writes the given till station into the view model's state as deviceStation, or
 * clears it with null.
 */
package com.dortano.compose.screens.payment

import com.dortano.core.model.till.TillStation
import kotlinx.coroutines.flow.update

private class DeviceStationUpdate(
    private val viewModel: PaymentViewModel,
) {
    suspend operator fun invoke(station: TillStation?) {
        viewModel.mutableState.update { it.copy(deviceStation = station) }
    }
}
