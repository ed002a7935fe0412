package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.BuyerId
import kotlinx.serialization.Serializable

@Serializable
sealed class Route : NavKey {
    @Serializable
    data class BuyerView(val id: BuyerId) : Route()

    @Serializable
    data class BuyerEdit(val id: BuyerId?) : Route()

    @Serializable
    data object BuyerSelect : Route()

}
