package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.till.DeviceStationBindingId
import com.dortano.core.model.till.TillStationId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Network model binding a device to a till station within an account.
 * A non-null [deletedAt] marks the binding as deleted.
 */
@Serializable
data class DeviceStationBindingDTO(
    val id: DeviceStationBindingId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("device_id") val deviceId: DeviceId,
    @SerialName("station_id") val stationId: TillStationId,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("deleted_at") val deletedAt: Instant?,
)
