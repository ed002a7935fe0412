package com.dortano.core.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.till.TillStationId
import io.fluidsonic.currency.Currency
import kotlin.time.Instant

/**
 * A scale ticket: the items weighed for a driver (and the vendor they sell for), priced, then paid
 * and signed. [serialNumber] is given by the server; until then the ticket shows the device's
 * [tentativeSerialNumber].
 */
data class Ticket(
    val id: TicketId,
    val accountId: AccountId,
    val locationId: LocationId,
    val serialNumber: Int?,
    val tentativeSerialNumber: Int?,
    val currency: Currency,
    val status: TicketStatus,
    val description: String?,
    val driver: Customer?,
    val vehicle: Vehicle?,
    val vendor: Customer?,
    val priceListId: PriceListId?,
    val createdAt: Instant,
    val modifiedAt: Instant,
    val activeDeviceId: DeviceId?,
    val tillStationId: TillStationId?,
    val items: List<Item>,
    val picture: Picture?,
    val signature: Picture?,
) {
    val key: String get() = id.toString()

    /** A ticket goes to LeadsOnline once it has items and a driver to report, unless voided. */
    fun canSubmitToLeadsOnline(): Boolean = status != TicketStatus.VOIDED && driver != null && items.isNotEmpty()
}

val Ticket.displayNumber: String?
    get() = (serialNumber ?: tentativeSerialNumber)?.toString()

/** The sum of the items' amounts; positive when the yard pays, negative when it is paid. */
fun Ticket.total(): Money = items.fold(Money.ZERO) { sum, item -> sum + item.amount }

/** A sale: the yard sold more than it bought, so the customer pays. */
fun Ticket.isSale(): Boolean = total().isNegative()

/** Only an open ticket with items can be paid. */
fun Ticket?.isPayable(): Boolean = this != null && status == TicketStatus.OPEN && items.isNotEmpty()

/** The vehicle's plate, shown beside the customer's name. */
val Ticket.secondaryLabel: String?
    get() = vehicle?.plateNumber

val Ticket.grossWeight: Weight
    get() = commodityItems().fold(Weight.ZERO) { sum, item -> sum + (item.grossWeight ?: Weight.ZERO) }

val Ticket.tareWeight: Weight
    get() = commodityItems().fold(Weight.ZERO) { sum, item -> sum + (item.tareWeight ?: Weight.ZERO) }

val Ticket.netWeight: Weight
    get() = commodityItems().fold(Weight.ZERO) { sum, item -> sum + item.weight }

private fun Ticket.commodityItems(): List<Item> = items.filter { it.type == ItemType.COMMODITY }
