/*
 * Records a ticket audit flag. The audit row is inserted in the account database and queued for
 * upload in the same write, using one generated id for both.
 */
package com.dortano.core.domain.usecase

import com.dortano.core.data.UPSERT
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.TicketAuditEntity
import com.dortano.core.data.now
import com.dortano.core.data.recordChange
import com.dortano.core.data.toInstant
import com.dortano.core.data.write
import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.SaveResult
import com.dortano.core.model.TicketAuditId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.network.model.TicketAuditDTO
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid

/** Flags a ticket for the manager's audit: a price given by hand, or a payment on an expired license. */
@Inject
class ChangeItemPriceUseCase(private val database: AccountDatabase) {
    /**
     * Wraps the raw account and owner Uuids in their typed ids and calls flag.
     */
    suspend fun execute(accountId: Uuid, ticketId: TicketId, reason: AuditReason, ownerId: Uuid): SaveResult<Unit> =
        flag(AccountId(accountId), ticketId, reason, UserId(ownerId))

    /**
     * Each call makes a new audit with a fresh id, even for a ticket and reason already flagged.
     * It starts with no note and resolved false.
     */
    suspend fun flag(accountId: AccountId, ticketId: TicketId, reason: AuditReason, userId: UserId): SaveResult<Unit> = database.write {
        val time = now()
        val id = TicketAuditId()
        database.tickets().insertAudit(
            TicketAuditEntity(id.toString(), accountId.toString(), ticketId.toString(), reason.name, null, false, userId.toString(), time)
        )
        // The queued DTO uses the same id, flags and time as the inserted row, so the upload
        // matches the local audit.
        database.recordChange(
            "ticket_audit", id, UPSERT, TicketAuditDTO.serializer(),
            TicketAuditDTO(id, accountId, ticketId, reason, null, false, null, null, userId, time.toInstant(), time.toInstant()),
        )
    }
}
