/*
 * Holds one till movement in the shape it takes over the network, using kotlinx.serialization with
 * @SerialName to map each multi-word property to a snake_case key.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillMovementId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The amount is encoded through MoneySerializer, so its wire form is whatever that serializer
 * defines. ticket_id and note may be null, and both timestamps are kotlin.time.Instant values.
 */
@Serializable
data class TillMovementDTO(
    val id: TillMovementId,

    @SerialName("account_id")
    val accountId: AccountId,

    @SerialName("session_id")
    val sessionId: TillSessionId,

    @SerialName("user_id")
    val userId: UserId,

    val type: TillMovementType,

    @Serializable(with = MoneySerializer::class)
    val amount: Money,

    @SerialName("ticket_id")
    val ticketId: TicketId?,

    val note: String?,

    @SerialName("created_at")
    val createdAt: Instant,

    @SerialName("modified_at")
    val modifiedAt: Instant,
)
