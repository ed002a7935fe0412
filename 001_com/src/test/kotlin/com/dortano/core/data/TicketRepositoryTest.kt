/*
 * Exercises the ticket repository against a real local database from LocalDatabaseFixture, with
 * TicketFixture supplying the user, location, commodities, customers and weighed items. Each test
 * opens the fixture with use so the database is closed afterwards, and calls setUp before creating
 * any ticket. Results are read back through getTicket, the paged open-ticket list or search. The
 * loaded extension at the bottom turns a paged Flow into a plain list by driving a
 * PagingDataPresenter until appending reports the end of pagination, and the search test depends
 * on it.
 */
package com.dortano.core.data

import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.data.local.PriceVariableEntity
import com.dortano.core.model.LocationId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketSort
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.VehicleId
import com.dortano.core.model.VehicleSave
import com.dortano.core.model.total
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject

class TicketRepositoryTest {

    @Test
    fun `items are priced from the list tier and formula, less contamination, to the cent`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            // Stores a price variable named COMEX with the value 3 for the account, so the copper
            // formula "COMEX + 0.5" comes to the 3.50 the comment below uses.
            base.database.prices().upsertVariable(
                PriceVariableEntity("v", base.accountId.toString(), "COMEX", "3", "", 0, false, 0, 0)
            )
            // Copper is priced per hundredweight, so its net pounds are divided by 100 before the
            // price applies; tin gets the default unit and a constant price.
            val copper = fixture.commodity("Copper", "COMEX + 0.5", unit = "HUNDREDWEIGHT")
            val tin = fixture.commodity("Tin", "0.335")
            val ticket = fixture.ticket()
            // Gross 1234 less tare 34 leaves 1200 lb net; the returned id's value is what the
            // item-level update calls take.
            val first = fixture.weighed(ticket, copper, gross = 1234, tare = 34)
            // Contamination comes off the net weight before pricing: 10% of 1200 lb leaves 1080
            // lb, the 10.8 cwt below.
            fixture.tickets.updateContamination(fixture.user.value, first.value, Percentage(BigDecimal(10)))
            fixture.weighed(ticket, tin, gross = 3)

            val weighed = fixture.tickets.getTicket(ticket)!!
            // 1200 lb less 10% = 10.8 cwt at 3.50; 3 lb at 0.335 = 1.005, half up.
            assertEquals(listOf(Money(3780), Money(101)), weighed.items.map { it.amount })
            // The ticket total is the sum of its items, 3780 + 101 = 3881 cents.
            assertEquals(Money(3881), weighed.total())

            // A manual price of 4.00 per hundredweight replaces the formula price.
            fixture.tickets.updatePrice(fixture.user.value, first.value, Price.of(BigDecimal("4")), manual = true)
            // Weight counts thousandths of a pound, so this is 1034 lb; less the 34 lb tare and
            // 10% leaves 900 lb, 9 cwt at 4.00 = 36.00, which shows the manual price survives the
            // weight change where the formula would give 31.50.
            fixture.tickets.updateGrossWeight(first.value, Weight(1034_000))
            assertEquals(Money(3600), fixture.tickets.getTicket(ticket)!!.items.first().amount)
        }
    }

    @Test
    fun `a ticket only moves between the statuses its state allows`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val ticket = fixture.ticket()
            val tickets = fixture.tickets

            // OPEN to HELD is allowed.
            assertIs<SaveResult.Success<Unit>>(tickets.setStatus(fixture.user, ticket, TicketStatus.HELD))
            // A held ticket cannot go straight to PAID through setStatus; the refusal comes back
            // as a ServerError, not an exception.
            assertIs<SaveResult.ServerError>(tickets.setStatus(fixture.user, ticket, TicketStatus.PAID))
            assertIs<SaveResult.Success<Unit>>(tickets.setStatus(fixture.user, ticket, TicketStatus.OPEN))
            // After voiding, reopening is refused and the ticket no longer reads as open.
            assertIs<SaveResult.Success<Unit>>(tickets.void(fixture.user, ticket))
            assertIs<SaveResult.ServerError>(tickets.setStatus(fixture.user, ticket, TicketStatus.OPEN))
            assertEquals(false, tickets.observeIsOpen(ticket).first())
            // Tentative serial numbers follow creation order, so the voided first ticket keeps 1
            // and the next one gets 2.
            assertEquals(listOf(1, 2), listOf(ticket, fixture.ticket()).map { tickets.getTicket(it)!!.tentativeSerialNumber })
        }
    }

    @Test
    fun `the paged ticket list shows a ticket's new total once an item is added to it`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val copper = fixture.commodity("Copper", "3")
            val ticket = fixture.ticket()
            fixture.weighed(ticket, copper, gross = 100)
            // Events are ignored because only the presenter's snapshot is read.
            val presenter = object : PagingDataPresenter<Ticket>() {
                override suspend fun presentPagingDataEvent(event: PagingDataEvent<Ticket>) = Unit
            }
            // collectLatest drops the previous PagingData when a new one arrives; the job is a
            // child of runBlocking, so it must be cancelled at the end or the test never returns.
            val list = launch { fixture.tickets.pagedTickets(fixture.locationId, TicketStatus.OPEN, 20).collectLatest { presenter.collectFrom(it) } }
            // Polls every 20 ms, for up to 10 s, until the list holds exactly one ticket with that
            // total; withTimeout throws if it never does.
            suspend fun listedTotal(total: Money) = withTimeout(10_000) { while (presenter.snapshot().items.map { it.total() } != listOf(total)) delay(20) }

            // 100 lb at 3.00 = 300.00.
            listedTotal(Money(30_000))
            fixture.weighed(ticket, copper, gross = 20)
            // The second 20 lb item adds 60.00, so the list must refresh to 360.00.
            listedTotal(Money(36_000))
            list.cancelAndJoin()
        }
    }

    @Test
    fun `search filters by text, status, commodity and weight and sorts by total`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val copper = fixture.commodity("Copper", "3")
            val brass = fixture.commodity("Brass", "1")
            val smiths = fixture.ticket()
            // 100 lb of copper at 3.00 makes this ticket 300.00.
            fixture.weighed(smiths, copper, gross = 100)
            fixture.tickets.setCustomer(fixture.user, smiths, fixture.customer("Smith", "Jo"))
            val small = fixture.ticket()
            // 5 lb of brass at 1.00 makes this ticket 5.00; it is then held, while the other stays
            // open.
            fixture.weighed(small, brass, gross = 5)
            fixture.tickets.setStatus(fixture.user, small, TicketStatus.HELD)

            suspend fun search(arguments: TicketSearchArguments) =
                fixture.tickets.search(LocationId(fixture.locationId), arguments, base.accountId).loaded().map { it.id }

            // The partial text matches the customer's family name, and only the first ticket has a
            // customer.
            assertEquals(listOf(smiths), search(TicketSearchArguments(text = "smi")))
            assertEquals(listOf(small), search(TicketSearchArguments(status = TicketStatus.HELD)))
            assertEquals(listOf(small), search(TicketSearchArguments(commodityId = brass)))
            // 50 lb minimum net: the 100 lb ticket passes and the 5 lb one does not.
            assertEquals(listOf(smiths), search(TicketSearchArguments(minNet = Weight(50_000))))
            // 10.00 maximum: only the 5.00 ticket passes.
            assertEquals(listOf(small), search(TicketSearchArguments(maxTicketAmount = Money(1000))))
            // With no filter both tickets come back, 5.00 before 300.00.
            assertEquals(listOf(small, smiths), search(TicketSearchArguments(sortBy = TicketSort.TOTAL_LOWEST)))
        }
    }

    @Test
    fun `a new driver takes the last driver's vehicle off the ticket, in the change sent as well`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val owner = fixture.customer("Smith", "Jo")
            val ticket = fixture.ticket()
            val truck = VehicleId()
            // The vehicle belongs to the first customer, so the customer change below has to drop
            // it from the ticket.
            VehicleRepository(base.database)
                .saveVehicle(VehicleSave(truck, base.accountId, owner, "ABC1", null, null, null, null, null, null, null), fixture.user)
            fixture.tickets.setCustomer(fixture.user, ticket, owner)
            fixture.tickets.setVehicle(fixture.user, ticket, truck)

            fixture.tickets.setCustomer(fixture.user, ticket, fixture.customer("Lee", "Robin"))

            assertNull(fixture.tickets.getTicket(ticket)!!.vehicle)
            // The last queued change for the ticket table is the one made by the customer change.
            val sent = base.database.pendingChanges().all().last { it.table_name == "ticket" }
            // vehicle_id must be present as an explicit JSON null; if the key were missing,
            // jsonObject would give Kotlin null and the comparison with JsonNull would fail.
            assertEquals(JsonNull, Json.parseToJsonElement(sent.payload).jsonObject["vehicle_id"])
        }
    }
}

/** The rows of a paged read once its first load is done. */
internal suspend fun <T : Any> Flow<PagingData<T>>.loaded(): List<T> = coroutineScope {
    // A presenter with no event handling is enough, since only its snapshot is read.
    val presenter = object : PagingDataPresenter<T>() {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) = Unit
    }
    // Collection runs inside coroutineScope, so the function cannot return until this job is
    // cancelled below.
    val job = launch { collectLatest { presenter.collectFrom(it) } }
    // Skips the null initial value and suspends until the source's append state reports the end of
    // pagination, meaning every page is in; if that never happens this never returns.
    presenter.loadStateFlow.filterNotNull().first { it.source.append.endOfPaginationReached }
    // The snapshot is taken before the collecting job is cancelled.
    presenter.snapshot().items.also { job.cancelAndJoin() }
}
