/*
 * Holds the station dialog's fields as plain text and flags. from() fills a draft from a stored
 * station, formatting the low-balance threshold as money input and carrying the station's
 * opensDrawer flag into boundToThisDevice. isPriceValid is computed again on every read.
 */
package com.dortano.compose.screens.tillstations

import com.dortano.core.common.value.MoneyFormatter
import com.dortano.core.common.value.formatMoneyInput
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillStation
import kotlin.uuid.Uuid

/** A till station as edited in the station dialog; [id] is null for a new station. */
data class StationDraft(
    val id: Uuid?,
    val name: String,
    val mode: OwnershipMode,
    val boundToThisDevice: Boolean,
    val price: String,
    val isDefault: Boolean,
    val active: Boolean,
) {
    /**
     * The price text is valid only when MoneyFormatter.parseOrNull returns a value for it.
     */
    val isPriceValid: Boolean get() = MoneyFormatter.parseOrNull(price) != null

    companion object {
        /**
         * The caller supplies isDefault, because the station itself does not carry that flag.
         */
        fun from(station: TillStation, isDefault: Boolean) = StationDraft(
            station.id.value, station.name, station.ownershipMode, station.opensDrawer,
            formatMoneyInput(station.lowBalanceThreshold), isDefault, station.isActive,
        )
    }
}
