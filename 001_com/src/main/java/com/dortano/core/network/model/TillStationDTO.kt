/*
 * Describes a till station record as exchanged over the network, with kotlinx.serialization
 * mapping its snake_case JSON keys onto Kotlin properties.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillStationId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Only id and name keep their property names as JSON keys. No property has a default, so with
 * default Json settings every key must be present. deletedAt alone accepts null, and
 * lowBalanceThreshold is read and written through MoneySerializer.
 */
@Serializable
data class TillStationDTO(
    val id: TillStationId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("location_id") val locationId: LocationId,
    val name: String,
    @SerialName("ownership_mode") val ownershipMode: OwnershipMode,
    @SerialName("opens_drawer") val opensDrawer: Boolean,
    @SerialName("low_balance_threshold")
    @Serializable(with = MoneySerializer::class)
    val lowBalanceThreshold: Money,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("deleted_at") val deletedAt: Instant?,
)
