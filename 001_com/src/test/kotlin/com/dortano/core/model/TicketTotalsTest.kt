package com.dortano.core.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight
import io.fluidsonic.currency.Currency
import io.fluidsonic.currency.CurrencyCode
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Instant

class TicketTotalsTest {
    private val usd = Currency.forCode(CurrencyCode.parse("USD"))
    private val now = Instant.fromEpochSeconds(1_700_000_000)
    private val ticketId = TicketId()

    private fun item(amount: String, gross: String, tare: String, type: ItemType = ItemType.COMMODITY) = Item(
        id = ItemId(), ticketId = ticketId, type = type, commodityId = null, categoryId = null, name = null,
        createdAt = now, createdBy = UserId(), grossWeight = Weight.of(BigDecimal(gross)), tareWeight = Weight.of(BigDecimal(tare)),
        deduction = null, contamination = null, price = null, pricingUnit = null, amount = Money.parse(amount),
        currency = usd, notes = null, reconciled = null, isManualPrice = false, pictures = emptyList(),
    )

    private fun ticket(status: TicketStatus, items: List<Item>) = Ticket(
        id = ticketId, accountId = AccountId(), locationId = LocationId(), serialNumber = null,
        tentativeSerialNumber = 7, currency = usd, status = status, description = null, driver = null,
        vehicle = null, vendor = null, priceListId = null, createdAt = now, modifiedAt = now,
        activeDeviceId = null, tillStationId = null, items = items, picture = null, signature = null,
    )

    @Test
    fun totalsAddTheItemsAndWeightsLeaveOutAdjustments() {
        val ticket = ticket(
            TicketStatus.OPEN,
            listOf(item("12.50", "1000", "200"), item("-0.50", "0", "0", ItemType.ROUNDING_ADJUSTMENT), item("3.00", "50", "0")),
        )
        assertEquals(Money.parse("15.00"), ticket.total())
        assertEquals(Weight.of(BigDecimal("1050")), ticket.grossWeight)
        assertEquals(Weight.of(BigDecimal("850")), ticket.netWeight)
        assertFalse(ticket.isSale())
        assertTrue(ticket(TicketStatus.OPEN, listOf(item("-20.00", "100", "0"))).isSale())
        assertEquals("7", ticket.displayNumber)
    }

    @Test
    fun onlyAnOpenTicketWithItemsIsPayable() {
        val items = listOf(item("12.50", "1000", "200"))
        assertTrue(ticket(TicketStatus.OPEN, items).isPayable())
        assertFalse(ticket(TicketStatus.OPEN, emptyList()).isPayable())
        assertFalse(ticket(TicketStatus.PAID, items).isPayable())
        assertFalse((null as Ticket?).isPayable())
    }
}
