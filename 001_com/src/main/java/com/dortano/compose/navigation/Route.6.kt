package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.CustomerId
import kotlinx.serialization.Serializable

@Serializable
sealed class Route : NavKey {

    @Serializable
    data class CustomerEdit(
        val customerId: CustomerId?,
        val returnResult: Boolean,
        val role: CustomerRole? = null
    ) : Route()

    @Serializable
    data class CustomerMerge(val customerId1: CustomerId, val customerId2: CustomerId) : Route()
}
