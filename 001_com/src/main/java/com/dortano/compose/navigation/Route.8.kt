package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.ItemId
import com.dortano.core.model.LocationId
import kotlinx.serialization.Serializable

@Serializable
sealed class Route : NavKey {

    @Serializable
    data class ItemMove(val itemId: ItemId) : Route()

    @Serializable
    data object LocationList : Route()

    @Serializable
    data class Location(val id: LocationId) : Route()

}
