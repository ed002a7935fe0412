/*
 * Describes a serializable record linking a device to a till station under a binding id.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.DeviceId
import com.dortano.core.model.till.DeviceStationBindingId
import com.dortano.core.model.till.TillStationId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the device and station fields get snake_case wire names; the id is encoded under its
 * property name.
 */
@Serializable
private data class InsertBinding(
    val id: DeviceStationBindingId,
    @SerialName("device_id") val deviceId: DeviceId,
    @SerialName("station_id") val stationId: TillStationId,
)
