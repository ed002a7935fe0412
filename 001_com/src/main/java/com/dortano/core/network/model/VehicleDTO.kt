/*
 * Holds one vehicle record for the network layer, mapped by kotlinx.serialization to snake_case
 * keys, with typed ids and Instant timestamps.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.VehicleId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, accountId, customerId and modifiedAt are non-null; plate, make, model, color, year,
 * vin, description and deletedAt may each be null.
 */
@Serializable
data class VehicleDTO(
    val id: VehicleId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("customer_id") val customerId: CustomerId,
    @SerialName("plate_number") val plateNumber: String?,
    @SerialName("plate_state") val plateState: String?,
    val make: String?,
    val model: String?,
    val color: String?,
    val year: Int?,
    val vin: String?,
    val description: String?,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("deleted_at") val deletedAt: Instant?,
)
