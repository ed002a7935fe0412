package com.dortano.core.network.supabase

import com.dortano.core.common.value.Money
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillMovementId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload de inserción de un movimiento de caja.
 */
@Serializable
internal data class InsertMovement(
    val id: TillMovementId,
    @SerialName("session_id") val sessionId: TillSessionId,
    @SerialName("user_id") val userId: UserId,
    val type: TillMovementType,
    val amount: Money,
    @SerialName("ticket_id") val ticketId: Uuid? = null,
    val note: String? = null,
    @SerialName("created_at") val createdAt: Instant,
)
