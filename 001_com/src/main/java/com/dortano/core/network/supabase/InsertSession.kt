package com.dortano.core.network.supabase

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** INSERT shape for a new open session. */
@Serializable
private data class InsertSession(
    val id: TillSessionId,
    @SerialName("station_id") val stationId: TillStationId,
    @SerialName("user_id") val userId: UserId?,
    @SerialName("opened_by") val openedBy: UserId,
    @SerialName("opening_float") @Serializable(with = MoneySerializer::class) val openingFloat: Money,
)
