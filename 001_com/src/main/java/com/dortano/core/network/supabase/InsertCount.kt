package com.dortano.core.network.supabase

import com.dortano.core.common.value.Money
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillCountId
import com.dortano.core.model.till.TillSessionId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Row payload for inserting a till count; `counted_by` is the user who made the count. */
@Serializable
private data class InsertCount(
    val id: TillCountId,
    @SerialName("session_id") val sessionId: TillSessionId,
    val kind: String,
    val denominations: JsonObject,
    val total: Money,
    @SerialName("counted_by") val countedBy: UserId,
)
