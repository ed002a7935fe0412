package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.CommodityId
import kotlinx.serialization.Serializable

@Serializable
sealed class Route : NavKey {

    @Serializable
    data object CommodityList : Route()

    @Serializable
    data class Commodity(
        val id: CommodityId?,
    ) : Route()

    @Serializable
    data class CommodityInventory(
        val id: CommodityId,
    ) : Route()

}
