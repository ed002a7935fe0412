package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.CommodityId
import kotlinx.serialization.Serializable

@Serializable
sealed class Route : NavKey {

    /**
     * Prices.
     */
    @Serializable
    data object Prices : Route()

    /**
     * Price variables.
     */
    @Serializable
    data object PriceVariables : Route()

    /**
     * Printer config.
     */
    @Serializable
    data object PrinterSettings : Route()

    /**
     * Quick words config.
     */
    @Serializable
    data object QuickWordSettings : Route()

    /**
     * Reports.
     */
    @Serializable
    data object Reports : Route()

    /**
     * Per-commodity reconciliation screen.
     */
    @Serializable
    data class Reconcile(val commodityId: CommodityId) : Route()

    /**
     * Shows a single picture.
     */
    @Serializable
    data class Picture(val picture: com.dortano.core.model.Picture) : Route()
}
