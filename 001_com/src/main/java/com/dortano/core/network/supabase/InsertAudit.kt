package com.dortano.core.network.supabase

import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shape of the audit row we insert.
 */
@Serializable
private data class InsertAudit(
    val id: TicketAuditId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("ticket_id") val ticketId: TicketId,
    val reason: AuditReason,
    val note: String?,
    @SerialName("created_at") val createdAt: Instant,
)
