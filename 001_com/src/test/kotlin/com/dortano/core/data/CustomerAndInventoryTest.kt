package com.dortano.core.data

import com.dortano.core.common.value.Weight
import com.dortano.core.domain.usecase.MergeCustomersUseCase
import com.dortano.core.model.VehicleId
import com.dortano.core.model.VehicleSave
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class CustomerAndInventoryTest {

    @Test
    fun `merging customers moves the removed one's tickets and vehicles to the kept one`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val keep = fixture.customer("Smith", "Jo")
            val remove = fixture.customer("Smith", "J")
            val ticket = fixture.ticket()
            fixture.tickets.setCustomer(fixture.user, ticket, remove)
            val vehicles = VehicleRepository(base.database)
            val truck = VehicleId()
            vehicles.saveVehicle(VehicleSave(truck, base.accountId, remove, "ABC1", null, null, null, null, null, null, null), fixture.user)

            MergeCustomersUseCase(base.database, fixture.customers).execute(fixture.user, keep, remove)

            assertEquals(keep, fixture.tickets.getTicket(ticket)!!.driver?.id)
            assertEquals(keep, vehicles.getVehicle(truck)!!.customerId)
            assertNull(fixture.customers.getCustomer(remove))
            assertEquals(listOf(keep), fixture.customers.checkForCustomer(base.accountId, "smith", null, null).map { it.id })
        }
    }

    @Test
    fun `a reconciliation counts the stock and marks the items and packages it took in`() = runBlocking<Unit> {
        LocalDatabaseFixture().use { base ->
            val fixture = TicketFixture(base).setUp()
            val copper = fixture.commodity("Copper", "3")
            fixture.weighed(fixture.ticket(), copper, gross = 100)
            val packages = PackageRepository(base.database)
            val pkg = packages.createPackage(base.accountId, fixture.user, copper, UnitOfMeasure.POUND)
            packages.setGrossWeight(fixture.user, pkg.value, Weight(30_000))
            val inventory = InventoryRepository(base.database)
            assertEquals(Weight(70_000), inventory.getLatest(copper.value).first().weight)

            val items = fixture.tickets.observeTickets(copper.value).first()
            val packed = packages.observePackages(copper.value).first()
            inventory.submit(base.accountId, copper.value, items, packed, Weight(65_000), "count", fixture.user)

            assertEquals(Weight(-5_000), inventory.observeCoupon(copper.value).first()!!.adjustment)
            assertEquals(emptyList(), fixture.tickets.observeTickets(copper.value).first())
            assertEquals(emptyList(), packages.observePackages(copper.value).first())
            assertEquals(Weight(65_000) to 0, inventory.getStock(copper).let { it.weight to it.activityCount })
        }
    }
}
