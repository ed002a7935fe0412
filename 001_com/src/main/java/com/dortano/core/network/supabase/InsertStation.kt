package com.dortano.core.network.supabase

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.LocationId
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillStationId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The wire shape for inserting a new till station. */
@Serializable
internal data class InsertStation(
    val id: TillStationId,
    @SerialName("location_id") val locationId: LocationId,
    val name: String,
    @SerialName("ownership_mode") val ownershipMode: OwnershipMode,
    @SerialName("opens_drawer") val opensDrawer: Boolean,
    @SerialName("low_balance_threshold")
    @Serializable(with = MoneySerializer::class)
    val lowBalanceThreshold: Money,
)
