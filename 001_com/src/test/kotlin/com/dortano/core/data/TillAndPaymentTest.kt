/*
 * Tests paying tickets and keeping till drawers, using TicketFixture's payments, tills and
 * preferences over a local database. Cash needs a till station with an open session, opened by a
 * note count through processEntries and bound to this device; a cheque bypasses the till. The
 * session balance is the opening count plus recorded movements, less cash paid out. Reconciling
 * closes a session with the variance between the count and that balance, and opens the next one
 * from the counted amount.
 */
package com.dortano.core.data

import com.dortano.core.common.value.Money
import com.dortano.core.domain.usecase.TillException
import com.dortano.core.model.ItemType
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.SaveResult
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.LocationId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class TillAndPaymentTest {

    @Test
    fun `cash needs an open till when the account uses drawers, and is paid out of it rounded`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base, roundingIncrement = 5, cashDrawer = true).setUp()
            val ticket = fixture.ticket()
            // 7 lb at 0.333 = 2.331, stored as 2.33.
            fixture.weighed(ticket, fixture.commodity("Tin", "0.333"), gross = 7)
            val payable = fixture.tickets.getTicket(ticket)!!

            // With no station and no till bound, cash is refused with a TillException.
            assertFailsWith<TillException> { fixture.payments.pay(base.accountId, fixture.user, payable, PaymentMethod.Cash, null, null) }
            val station = Uuid.random()
            fixture.preferences.setSelectedLocation(LocationId(fixture.locationId))
            assertNotNull(fixture.tills.saveStation(fixture.user, base.accountId, station, "Front", OwnershipMode.SHARED, true, Money.ZERO).station)
            // Naming a station that has no open session is still refused.
            assertFailsWith<TillException> { fixture.payments.pay(base.accountId, fixture.user, payable, PaymentMethod.Cash, null, station) }

            // Opening count of 5 twenty-dollar notes = 100.00; with no session open on the station
            // this opens one and returns its id.
            val opened = fixture.tills.processEntries(base.accountId, com.dortano.core.model.till.TillStationId(station), fixture.user, mapOf("20.00" to 5))
            val session = assertIs<SaveResult.Success<TillSessionId>>(opened).value
            // Binding the station to this device is what lets the next payment find the till with
            // a null station argument.
            fixture.tills.bindTill(base.accountId, fixture.preferences.currentDeviceId(), station)
            // A null result means the payment went through.
            assertNull(fixture.payments.pay(base.accountId, fixture.user, payable, PaymentMethod.Cash, "r1", null))

            // 7 lb at 0.333 = 2.33, rounded to the nearest 0.05 with a rounding item.
            val paid = fixture.tickets.getTicket(ticket)!!
            assertEquals(TicketStatus.PAID, paid.status)
            assertEquals(
                listOf(ItemType.COMMODITY to Money(233), ItemType.ROUNDING_ADJUSTMENT to Money(2)),
                paid.items.map { it.type to it.amount }.sortedBy { it.first },
            )
            // 100.00 opening less the 2.35 paid out = 97.65.
            assertEquals(Money(9765), fixture.tills.sessionBalance(session).first())
            // One payment, for the rounded 2.35, not yet settled.
            assertEquals(listOf(Money(235) to false), fixture.payments.paymentsFor(ticket.value).map { it.amount to it.settled })
        }
    }

    @Test
    fun `a cheque needs no till and is not rounded`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base, roundingIncrement = 5, cashDrawer = true).setUp()
            val ticket = fixture.ticket()
            fixture.weighed(ticket, fixture.commodity("Tin", "0.333"), gross = 7)

            // A cheque with number 1001 and no station succeeds even though the account uses
            // drawers.
            fixture.payments.pay(base.accountId, fixture.user, fixture.tickets.getTicket(ticket)!!, PaymentMethod.Check, "1001", null)

            // The cheque pays the exact 2.33, with no rounding item.
            assertEquals(listOf(Money(233) to false), fixture.payments.paymentsFor(ticket.value).map { it.amount to it.settled })
        }
    }

    @Test
    fun `the till balance is the opening count plus movements, and a reconcile closes with the variance and reopens`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val tills = fixture.tills
            val station = com.dortano.core.model.till.TillStationId()
            // Opening count 2 × 20.00 + 5 × 1.00 = 45.00.
            val session = (tills.processEntries(base.accountId, station, fixture.user, mapOf("20.00" to 2, "1.00" to 5)) as SaveResult.Success).value
            // A second opening count on a station that already has an open session, here an empty
            // one, is refused.
            assertIs<SaveResult.ServerError>(tills.processEntries(base.accountId, station, fixture.user, emptyMap()))
            tills.recordMovement(base.accountId, session, station, fixture.user, TillMovementType.BANK_LOAD, 1000)
            // 45.00 + 10.00 bank load − 5.00 payout = 50.00.
            tills.recordMovement(base.accountId, session, station, fixture.user, TillMovementType.PAYOUT, 500)

            assertEquals(Money(5000), tills.sessionBalance(session).first())
            // The two movements are the session's entries, and both are still pending.
            assertEquals(2, tills.sessionEntries(session).first().size)
            assertEquals(2, tills.pendingEntryCount(session).first())

            // Counted 2 × 20.00 + 5.00 + 4 × 1.00 = 49.00 against the expected 50.00.
            tills.reconcileDrawer(base.accountId, session, fixture.user, mapOf("20.00" to 2, "5.00" to 1, "1.00" to 4), null)

            val sessions = tills.getSessions(base.accountId).first()
            val closed = sessions.single { it.closedAt != null }
            val next = sessions.single { it.closedAt == null }
            // Variance is counted minus expected: 49.00 − 50.00 = −1.00.
            assertEquals(Money(-100), closed.variance)
            assertEquals(next, tills.openSessionForStation(station).first())
            // The new session on the same station starts from the counted 49.00, not the expected
            // 50.00.
            assertEquals(Money(4900), tills.sessionBalance(next.id).first())
        }
    }
}
