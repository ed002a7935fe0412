package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CategoryId
import kotlinx.serialization.Serializable

@Serializable
sealed class Route : NavKey {
    @Serializable data class CarrierView(val id: CarrierId) : Route()
    @Serializable data object CategoryList : Route()
    @Serializable data class Category(val id: CategoryId?) : Route()
    @Serializable data object CashDrawer : Route()
}
