package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.IpCameraId
import com.dortano.core.model.ItemId
import kotlin.uuid.ExperimentalUuidApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalUuidApi::class)
@Serializable
sealed class Route : NavKey {
    @Serializable
    data object DeviceSettings : Route()

    @Serializable
    data object FailedChanges : Route()

    /**
     * Route ids are serialized with the route, so their types must be serializable too.
     */
    @Serializable
    data class IPCameraEdit(val id: IpCameraId) : Route()

    @Serializable
    data object IPCameraList : Route()

    @Serializable
    data object Inventory : Route()

    @Serializable
    data class ItemEdit(val itemId: ItemId) : Route()

}
