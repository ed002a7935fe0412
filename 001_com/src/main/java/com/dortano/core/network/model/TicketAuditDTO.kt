/*
 * Defines the wire shape of a ticket audit record, mapping snake_case JSON keys onto Kotlin
 * properties through kotlinx.serialization.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class TicketAuditDTO(
    val id: TicketAuditId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("ticket_id") val ticketId: TicketId,
    val reason: AuditReason,
    val note: String?,
    val resolved: Boolean,
    @SerialName("resolved_by") val resolvedBy: UserId?,
    @SerialName("resolved_at") val resolvedAt: Instant?,
    @SerialName("created_by_user_id") val createdBy: UserId,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("modified_at") val modifiedAt: Instant,
)
