/*
 * Records payments of tickets, sums a day's payments and till movements, and lists a ticket's
 * payments. pay finds the account and, for cash on a cash-drawer account, the open till session
 * before any write, so a missing till throws with nothing written. Everything else happens in one
 * write transaction. That includes the rounding item, the payment row, its pending change, the
 * till payout and the ticket's change to PAID, so a failing step leaves none of them.
 */
package com.dortano.core.data

import com.dortano.core.common.value.Money
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.PaymentEntity
import com.dortano.core.data.local.TicketItemEntity
import com.dortano.core.data.till.PaymentRecord
import com.dortano.core.data.till.TillRepository
import com.dortano.core.domain.usecase.TillException
import com.dortano.core.model.AccountId
import com.dortano.core.model.DailyCashSummary
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
import com.dortano.core.model.Payment
import com.dortano.core.model.PaymentId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.network.model.PaymentDTO
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonPrimitive

/**
 * Paying tickets. A cash payment is rounded to the account's rounding increment with a rounding
 * item; when the account uses cash drawers it needs an open till (the one chosen, or this
 * device's) and is paid out of it.
 */
@Inject
class PaymentRepository(
    private val database: AccountDatabase,
    private val tickets: TicketRepository,
    private val tills: TillRepository,
    private val preferences: PreferenceManager,
) {
    /** Pays [ticket]; throws [TillException] when a cash payment needs a till and none is open. */
    suspend fun pay(
        accountId: AccountId,
        userId: UserId,
        ticket: Ticket,
        method: PaymentMethod,
        reference: String?,
        tillId: Uuid?,
    ): PaymentRecord? {
        // An unknown account throws IllegalStateException rather than returning a SaveResult.
        val account = database.accounts().get(accountId.toString()) ?: error("No account $accountId")
        val session = if (method == PaymentMethod.Cash && account.cash_drawer_enabled) {
            // The till given by the caller wins; otherwise it is the till bound to this device for
            // the account. Without either, or without an open session on it, TillException is
            // thrown.
            val stationId = tillId?.toString()
                ?: database.tills().binding(accountId.toString(), preferences.currentDeviceId().toString())?.station_id
                ?: throw TillException("A cash payment needs a till")
            database.tills().openSession(stationId) ?: throw TillException("The till is not open")
        } else {
            null
        }
        database.write {
            val time = now()
            val items = database.tickets().items(ticket.id.toString())
            val rounding = if (method == PaymentMethod.Cash) roundingItem(ticket, userId, items, account.rounding_interval) else null
            if (rounding != null) tickets.storeItem(rounding, reprice = false)
            // items was read before the rounding item was stored, and an earlier rounding item is
            // excluded by the COMMODITY filter. The rounding is therefore added once through
            // listOfNotNull. Example: commodities 1003 cents, increment 5, rounding +2, total
            // 1005.
            val total = Money((items.filter { it.item_type == ItemType.COMMODITY.name } + listOfNotNull(rounding)).sumOf { it.amount })
            val payment = PaymentEntity(
                PaymentId().toString(), accountId.toString(), total.cents, time, userId.toString(), time, ticket.id.toString(),
                method.name, reference, false, session?.id,
            )
            database.tickets().insertPayment(payment)
            database.recordChange(
                "payment", payment.id, UPSERT, PaymentDTO.serializer(),
                PaymentDTO(PaymentId(payment.id.toUuid()), accountId, total, time.toInstant(), userId, time.toInstant(), ticket.id, method, reference, false),
            )
            if (session != null) {
                // The payout is the negated total, linked to the ticket, so the till balance drops
                // by what was paid.
                tills.movement(accountId.toString(), session.id, userId, TillMovementType.PAYOUT, -total.cents, ticket.id, null)
            }
            tickets.updateTicket(
                userId, ticket.id,
                "status" to JsonPrimitive(TicketStatus.PAID.name.lowercase()),
            ) { row ->
                check(TicketStatus.PAID in allowedStatusChanges.getValue(TicketStatus.valueOf(row.status))) { "A ${row.status} ticket can't be paid" }
                row.copy(status = TicketStatus.PAID.name, till_station_id = session?.station_id ?: row.till_station_id)
            }.orThrow()
        }.orThrow()
        return null
    }

    /** The payments and till movements of [date] (a day in [timeZone]); emits again when either changes. */
    fun dailyCashSummary(accountId: AccountId, date: LocalDate, timeZone: TimeZone = TimeZone.currentSystemDefault()): Flow<DailyCashSummary> {
        // The window runs from the start of date to the start of the next day in timeZone. This
        // gives 23- or 25-hour days across clock changes.
        val from = date.atStartOfDayIn(timeZone).toEpochMilliseconds()
        val to = date.plus(1, DateTimeUnit.DAY).atStartOfDayIn(timeZone).toEpochMilliseconds()
        return database.observe("payment", "till_movement") {
            val payments = database.tickets().paymentsBetween(accountId.toString(), from, to)
            val movements = database.tills().movementsBetween(accountId.toString(), from, to)
            DailyCashSummary(
                date = date,
                payments = payments.groupBy { PaymentMethod.valueOf(it.payment_type) }
                    .mapValues { (_, paid) -> DailyCashSummary.MethodTotal(paid.size, Money(paid.sumOf { it.amount })) },
                movements = movements.filter { it.ticket_id == null }.groupBy { TillMovementType.valueOf(it.type) }
                    .mapValues { (_, moved) -> Money(moved.sumOf { it.amount }) },
                tillChange = Money(movements.sumOf { it.amount }),
            )
        }
    }

    suspend fun paymentsFor(ticketId: Uuid): List<Payment> = database.tickets().payments(ticketId.toString()).map {
        // The last value is true only when the payment has a till session and that session has
        // closed_at. With no session, or a session row that is gone, it is false.
        Payment(
            PaymentId(it.id.toUuid()), TicketId(it.ticket_id.toUuid()), Money(it.amount), PaymentMethod.valueOf(it.payment_type),
            it.reference_number, it.created_at.toInstant(), it.till_session_id?.let { id -> database.tills().session(id)?.closed_at != null } == true,
        )
    }

    /**
     * The item that brings the commodity items' total to the nearest multiple of [increment] (half
     * up), taking the place of an earlier one; null when no rounding is needed.
     */
    private fun roundingItem(ticket: Ticket, userId: UserId, items: List<TicketItemEntity>, increment: Long?): TicketItemEntity? {
        // An existing rounding item is reused and its amount replaced, so paying again updates it
        // rather than adding a second.
        val earlier = items.firstOrNull { it.item_type == ItemType.ROUNDING_ADJUSTMENT.name }
        val total = items.filter { it.item_type == ItemType.COMMODITY.name }.sumOf { it.amount }
        val adjustment = if (increment == null || increment <= 0) 0 else roundedToIncrement(total, increment) - total
        // With an earlier item and no adjustment needed, the earlier item is still returned with
        // amount 0, zeroing it.
        if (adjustment == 0L && earlier == null) return null
        val time = now()
        return (earlier ?: TicketItemEntity(
            ItemId().toString(), ticket.accountId.toString(), ticket.id.toString(), null, time, userId.toString(), null, null, null,
            null, null, null, null, null, null, time, null, false, ItemType.ROUNDING_ADJUSTMENT.name, 0,
        )).copy(amount = adjustment, charge = adjustment, modified_at = time)
    }
}

/** [cents] to the nearest multiple of [increment], halves away from zero. */
internal fun roundedToIncrement(cents: Long, increment: Long): Long {
    // Rounds the magnitude and restores the sign, so halves go away from zero. For example, -1005
    // with increment 10 gives (1005+5)/10*10 = 1010, so -1010.
    val sign = if (cents < 0) -1 else 1
    val magnitude = Math.abs(cents)
    return sign * ((magnitude + increment / 2) / increment * increment)
}
