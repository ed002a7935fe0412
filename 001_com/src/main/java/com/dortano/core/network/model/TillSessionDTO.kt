/*
 * Carries one till session record between the network layer and its JSON form, mapping snake_case
 * keys to properties and routing every money amount through MoneySerializer.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStationId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so each key must appear in the payload. Only user_id,
 * closed_by, closing_actual, closing_expected, variance, closed_at and note accept null. Missing
 * id, account, station, opener, opening float or timestamps make decoding fail.
 */
@Serializable
data class TillSessionDTO(
    val id: TillSessionId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("station_id") val stationId: TillStationId,
    @SerialName("user_id") val userId: UserId?,
    @SerialName("opened_by") val openedBy: UserId,
    @SerialName("closed_by") val closedBy: UserId?,
    @SerialName("opening_float") @Serializable(with = MoneySerializer::class) val openingFloat: Money,
    @SerialName("closing_actual") @Serializable(with = MoneySerializer::class) val closingActual: Money?,
    @SerialName("closing_expected") @Serializable(with = MoneySerializer::class) val closingExpected: Money?,
    @Serializable(with = MoneySerializer::class) val variance: Money?,
    @SerialName("opened_at") val openedAt: Instant,
    @SerialName("closed_at") val closedAt: Instant?,
    val note: String?,
    @SerialName("modified_at") val modifiedAt: Instant,
)
