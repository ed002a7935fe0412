/*
 * Holds the JSON arguments for reconciling a till session, each written under its p_-prefixed key;
 * private, so only this file can build it.
 */
package com.dortano.core.network.supabase

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillSessionId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Total goes through MoneySerializer, denominations passes through as a raw JsonObject, and a null
 * note is written as null.
 */
@Serializable
private data class ReconcileAndReopenParams(
    @SerialName("p_session_id") val sessionId: TillSessionId,
    @SerialName("p_denominations") val denominations: JsonObject,
    @SerialName("p_total") @Serializable(with = MoneySerializer::class) val total: Money,
    @SerialName("p_counted_by") val countedBy: UserId,
    @SerialName("p_note") val note: String?,
)
