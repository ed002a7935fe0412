package com.dortano.core.network.supabase

import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized form of a new ticket.
 */
@Serializable
internal data class CreateTicket @OptIn(ExperimentalTime::class) constructor(
    @SerialName("account_id") val accountId: AccountId,
    val id: TicketId,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("tentative_serial_number") val tentativeSerialNumber: Int?,
    @SerialName("location_id") val locationId: LocationId,
    @SerialName("active_device_id") val activeDeviceId: DeviceId?
)
