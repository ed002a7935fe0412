/*
 * Defines the JSON shape of one till count record for kotlinx.serialization, mapping snake_case
 * keys such as account_id and counted_at onto camelCase properties.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillCountId
import com.dortano.core.model.till.TillCountKind
import com.dortano.core.model.till.TillSessionId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlin.time.Instant

/**
 * The denominations field stays an untyped JsonObject, so its keys and values pass through without
 * being checked here. The total field is read and written by MoneySerializer rather than the
 * default serializer for Money.
 */
@Serializable
data class TillCountDTO(
    val id: TillCountId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("session_id") val sessionId: TillSessionId,
    val kind: TillCountKind,
    val denominations: JsonObject,
    @Serializable(with = MoneySerializer::class) val total: Money,
    @SerialName("counted_by") val countedBy: UserId,
    @SerialName("counted_at") val countedAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
)
