/*
 * Reads tickets and their items from the local account database and turns the rows into Ticket and
 * Item models, as paged lists, one-off lists or observed flows. Every change runs inside
 * database.write. The row is stored and stamped with the time (and, for tickets, the user), and a
 * pending change is recorded for the server: a partial JSON object for ticket columns and a whole
 * ItemDTO for items. Item changes go through updateItem and storeItem, which by default pass the
 * row through priced. priced takes a list price from listPrice unless the price is manual, and
 * works out the amount with itemAmount. Status changes are checked against allowedStatusChanges
 * before anything is written.
 */
package com.dortano.core.data

import androidx.paging.PagingData
import com.dortano.core.common.formula.EvaluationResult
import com.dortano.core.common.formula.ParsedFormula
import com.dortano.core.common.formula.PriceFormula
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.common.value.Weight
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.TicketEntity
import com.dortano.core.data.local.TicketItemEntity
import com.dortano.core.model.Account
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.Item
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
import com.dortano.core.model.LocationId
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketSearchArguments
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.till.TillStationId
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.network.model.ItemDTO
import com.dortano.core.network.supabase.CreateTicket
import dev.zacsweers.metro.Inject
import io.fluidsonic.currency.Currency
import io.fluidsonic.currency.CurrencyCode
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.todayIn
import kotlinx.datetime.plus
import kotlinx.datetime.DatePeriod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Callers name the ticket repository by these names too. */
typealias TicketRepository2 = TicketRepository
typealias TicketRepository3 = TicketRepository

/**
 * The tables that toTicket reads: tickets, their items, driver and vendor customers, vehicles,
 * pictures and, through toItem, commodities. Every paged or observed query that yields whole
 * tickets passes all of them to the database.
 */
private val ticketTables = arrayOf("ticket", "ticket_item", "customer", "vehicle", "picture", "commodity")

/**
 * Tickets and their items: paged lists, search, the open ticket being weighed, and every change to
 * a ticket or an item. An item's amount is priced again whenever its weights, price or
 * contamination change; a non-manual price comes from the ticket's price list.
 */
@Inject
class TicketRepository(private val database: AccountDatabase, private val customerRepository: CustomerRepository) {
    // Fetched once from the database and shared by every query and write below.
    private val tickets = database.tickets()

    // Status is matched by its enum name, the form in which it is stored, and ids are passed to
    // the queries as strings.
    fun pagedTickets(locationId: Uuid, status: TicketStatus, pageSize: Int): Flow<PagingData<Ticket>> =
        database.paged(pageSize, { tickets.paged(locationId.toString(), status.name) }, *ticketTables) { toTicket(it) }

    /** The location's tickets made since the start of today, newest first. */
    fun pagedTicketsByLocation(locationId: Uuid, pageSize: Int): Flow<PagingData<Ticket>> {
        // Today is taken in the device's time zone, so the cut-off follows that zone; at 15:00
        // local time it is 00:00 of the same local day, passed to the query as epoch milliseconds.
        val zone = TimeZone.currentSystemDefault()
        val start = Clock.System.todayIn(zone).atStartOfDayIn(zone).toEpochMilliseconds()
        return database.paged(pageSize, { tickets.pagedByLocationSince(locationId.toString(), start) }, *ticketTables) { toTicket(it) }
    }

    /** Every ticket of the location, newest first. */
    fun pages(locationId: Uuid, pageSize: Int): Flow<PagingData<Ticket>> =
        database.paged(pageSize, { tickets.pagedByLocation(locationId.toString()) }, *ticketTables) { toTicket(it) }

    /** The tickets of a customer, as driver or as vendor. */
    fun pagedTickets(customerId: CustomerId, pageSize: Int = 20): Flow<PagingData<Ticket>> =
        database.paged(pageSize, { tickets.pagedByCustomer(customerId.toString()) }, *ticketTables) { toTicket(it) }

    /** The customer's tickets (as driver or vendor) made from [startDate] to [endDate], both days included, oldest first. */
    suspend fun customerTickets(customerId: CustomerId, startDate: LocalDate, endDate: LocalDate): List<Ticket> {
        val zone = TimeZone.currentSystemDefault()
        val start = startDate.atStartOfDayIn(zone).toEpochMilliseconds()
        // The start bound is the start of startDate and the end bound is the start of the day
        // after endDate, so a range from one day to that same day covers its full 24 hours in the
        // system zone.
        val end = endDate.plus(DatePeriod(days = 1)).atStartOfDayIn(zone).toEpochMilliseconds()
        return tickets.ofCustomer(customerId.toString(), start, end).map { toTicket(it) }
    }

    // A null locationId searches the whole account, and the free text is trimmed before it is
    // passed on.
    fun search(locationId: LocationId?, arguments: TicketSearchArguments, accountId: AccountId): Flow<PagingData<Ticket>> {
        val zone = TimeZone.currentSystemDefault()
        // Item-level filters; when every one of them is null, anyItem is true, so a ticket needs
        // no matching item to be found.
        val itemFilters = listOf(
            arguments.commodityId, arguments.categoryId, arguments.minGross, arguments.maxGross, arguments.minNet,
            arguments.maxNet, arguments.minAmount, arguments.maxAmount,
        )
        // The page size is fixed at 20 here. Dates become the same start and end bounds as in
        // customerTickets, money is passed in cents and weights in thousandths.
        return database.paged(20, {
            tickets.search(
                accountId = accountId.toString(),
                locationId = locationId?.toString(),
                status = arguments.status?.name,
                start = arguments.startDate?.atStartOfDayIn(zone)?.toEpochMilliseconds(),
                end = arguments.endDate?.plus(DatePeriod(days = 1))?.atStartOfDayIn(zone)?.toEpochMilliseconds(),
                text = arguments.text.trim(),
                minTotal = arguments.minTicketAmount?.cents,
                maxTotal = arguments.maxTicketAmount?.cents,
                anyItem = itemFilters.all { it == null },
                commodityId = arguments.commodityId?.toString(),
                categoryId = arguments.categoryId?.toString(),
                minGross = arguments.minGross?.thousandths,
                maxGross = arguments.maxGross?.thousandths,
                minNet = arguments.minNet?.thousandths,
                maxNet = arguments.maxNet?.thousandths,
                minAmount = arguments.minAmount?.cents,
                maxAmount = arguments.maxAmount?.cents,
                sort = arguments.sortBy.name,
            )
        }, *ticketTables) { toTicket(it) }
    }

    // The lambda reads a whole ticket through getTicket, so it lists the same tables as the paged
    // queries.
    fun observeTicket(id: TicketId): Flow<Ticket?> = database.observe(*ticketTables) { getTicket(id) }

    fun observeTicket(id: Uuid): Flow<Ticket?> = observeTicket(TicketId(id))

    fun ticket(id: Uuid): Flow<Ticket?> = observeTicket(TicketId(id))

    suspend fun getTicket(id: TicketId): Ticket? = tickets.get(id.toString())?.let { toTicket(it) }

    // A missing ticket reads as not open.
    fun observeIsOpen(id: TicketId): Flow<Boolean> = observeTicket(id).map { it?.status == TicketStatus.OPEN }

    // Same filter as pagedTickets, returned as one list instead of pages.
    fun observeTickets(locationId: Uuid, status: TicketStatus): Flow<List<Ticket>> =
        database.observe(*ticketTables) { tickets.withStatus(locationId.toString(), status.name).map { toTicket(it) } }

    fun openTickets(locationId: LocationId): Flow<List<Ticket>> = observeTickets(locationId.value, TicketStatus.OPEN)

    /** The ticket that holds the item. */
    fun item(itemId: Uuid): Flow<Ticket?> = database.observe(*ticketTables) {
        // Goes from the item row to its ticket by ticket_id; if either lookup comes back null, the
        // result is null.
        tickets.item(itemId.toString())?.let { tickets.get(it.ticket_id) }?.let { toTicket(it) }
    }

    fun observeItem(itemId: Uuid): Flow<Item?> = database.observe("ticket_item", "ticket", "commodity", "picture") {
        // With the ticket missing, currencyOf falls back to USD.
        tickets.item(itemId.toString())?.let { row -> toItem(row, currencyOf(tickets.get(row.ticket_id))) }
    }

    /** A commodity's items not yet reconciled, on tickets that were not voided. */
    fun observeTickets(commodityId: Uuid): Flow<List<Item>> = database.observe("ticket_item", "ticket", "commodity", "picture") {
        // Each item looks up its own ticket for the currency, one query per item.
        tickets.unreconciledItems(commodityId.toString()).map { row -> toItem(row, currencyOf(tickets.get(row.ticket_id))) }
    }

    /**
     * A new open ticket at the location, with a provisional number one above the highest this
     * device knows for the account; the server gives the final number.
     */
    suspend fun createTicket(account: Account, userId: UserId, locationId: Uuid, deviceId: Uuid?): TicketId {
        // The id is made before the write so that it can be returned after it.
        val id = TicketId()
        database.write {
            val time = now()
            // The provisional serial is the highest stored for the account plus one: after 41 the
            // new ticket gets 42, and with no tickets it gets 1.
            val serial = (tickets.highestSerialNumber(account.id.toString()) ?: 0) + 1
            // Positional row: the created and modified times are both the same instant, status is
            // OPEN and the remaining optional columns start null.
            val row = TicketEntity(
                id.toString(), account.id.toString(), locationId.toString(), null, serial,
                account.currency.code.toString(), TicketStatus.OPEN.name, null, null, null, null, null, time, time,
                userId.toString(), deviceId?.toString(), null,
            )
            tickets.upsert(row)
            // The server is sent a CreateTicket rather than the row, carrying the account, id,
            // time, serial, location and device.
            database.recordChange(
                "ticket", id, UPSERT, CreateTicket.serializer(),
                CreateTicket(account.id, id, time.toInstant(), serial, LocationId(locationId), deviceId?.let(::DeviceId)),
            )
        }.orThrow()
        // Reached only when orThrow found a Success; any failed write has already been thrown as
        // an IllegalStateException.
        return id
    }

    suspend fun setStatus(userId: UserId, ticketId: TicketId, status: TicketStatus): SaveResult<Unit> {
        // A missing ticket is reported as a ServerError, and nothing is written.
        val current = tickets.get(ticketId.toString()) ?: return SaveResult.ServerError("No ticket $ticketId")
        // valueOf throws if the stored status is not a TicketStatus name.
        val from = TicketStatus.valueOf(current.status)
        // For example, a PAID ticket may only become CLOSED, so asking to make it VOIDED returns a
        // ServerError and nothing is written.
        if (status !in allowedStatusChanges.getValue(from)) return SaveResult.ServerError("A $from ticket can't become $status")
        // The server payload takes the lowercase status name, while the local row keeps the enum
        // name.
        return updateTicket(userId, ticketId, "status" to JsonPrimitive(status.name.lowercase())) { it.copy(status = status.name) }
    }

    // Goes through the transition check, so only OPEN or HELD tickets can be voided.
    suspend fun void(userId: UserId, ticketId: TicketId): SaveResult<Unit> = setStatus(userId, ticketId, TicketStatus.VOIDED)

    suspend fun setDescription(userId: UserId, ticketId: TicketId, description: String?): SaveResult<Unit> =
        updateTicket(userId, ticketId, "description" to JsonPrimitive(description)) { it.copy(description = description) }

    /** The driver; a vehicle of another customer is taken off the ticket. */
    suspend fun setCustomer(userId: UserId, ticketId: TicketId, customerId: CustomerId?): SaveResult<Unit> =
        updateTicket(userId, ticketId, "customer_id" to JsonPrimitive(customerId?.toString())) { row ->
            val vehicle = row.vehicle_id?.let { database.customers().vehicle(it) }
            // The vehicle stays only when its customer_id equals the new driver's id. Clearing the
            // driver also drops any vehicle that has an owner, and a vehicle whose row is not
            // found is dropped whenever a driver is set.
            row.copy(customer_id = customerId?.toString(), vehicle_id = row.vehicle_id.takeIf { vehicle?.customer_id == customerId?.toString() })
        }

    // No check ties the vehicle to the driver here; only setCustomer drops a vehicle that belongs
    // to another customer.
    suspend fun setVehicle(userId: UserId, ticketId: TicketId, vehicleId: VehicleId?): SaveResult<Unit> =
        updateTicket(userId, ticketId, "vehicle_id" to JsonPrimitive(vehicleId?.toString())) { it.copy(vehicle_id = vehicleId?.toString()) }

    /** The business client the driver sells for. */
    suspend fun setVendor(userId: UserId, ticketId: TicketId, vendorId: Uuid?): SaveResult<Unit> =
        updateTicket(userId, ticketId, "vendor_id" to JsonPrimitive(vendorId?.toString())) { it.copy(vendor_id = vendorId?.toString()) }

    // Shared by every ticket setter: change edits the stored row, and columns names the fields the
    // server receives, so the two must describe the same edit.
    internal suspend fun updateTicket(
        userId: UserId,
        ticketId: TicketId,
        vararg columns: Pair<String, JsonPrimitive>,
        change: suspend (TicketEntity) -> TicketEntity,
    ): SaveResult<Unit> = database.write {
        // With no such ticket, the write block ends early and nothing is stored or recorded.
        val current = tickets.get(ticketId.toString()) ?: return@write
        val time = now()
        // The modified time and user are stamped after change runs, so change cannot override
        // them.
        val row = change(current).copy(modified_at = time, modified_by_user_id = userId.toString())
        tickets.upsert(row)
        // The vehicle goes with any change that moved it, such as a new driver dropping another customer's vehicle.
        val vehicle = if (row.vehicle_id != current.vehicle_id) mapOf("vehicle_id" to JsonPrimitive(row.vehicle_id)) else emptyMap()
        // The payload holds only the id, the given columns, a vehicle that moved and the modifying
        // user. When maps are added together, a later key replaces an earlier one.
        val payload = mapOf("id" to JsonPrimitive(row.id)) + columns + vehicle +
            mapOf("modified_by_user_id" to JsonPrimitive(userId.toString()))
        // Recorded after the upsert, inside the same database.write block.
        database.recordChange("ticket", ticketId, UPSERT, JsonObject.serializer(), JsonObject(payload))
    }

    /** A new commodity item on the ticket, priced from the ticket's price list once weighed. */
    suspend fun addItem(userId: UserId, ticketId: TicketId, commodityId: CommodityId?): ItemId {
        // The id is created up front and returned once orThrow has confirmed the write.
        val id = ItemId()
        database.write {
            // A missing ticket raises an IllegalStateException inside the write.
            val ticket = tickets.get(ticketId.toString()) ?: error("No ticket $ticketId")
            val time = now()
            // The pricing unit is the PricingUnit entry whose unitOfMeasure name matches the
            // commodity's unit_of_measure, and first throws when none matches. A null, missing or
            // deleted commodity leaves the unit null.
            val unit = commodityId?.let { database.commodities().get(it.toString()) }?.let { commodity ->
                PricingUnit.entries.first { it.unitOfMeasure.name == commodity.unit_of_measure }.name
            }
            // The new row starts as a commodity item with no weights, a non-manual price and an
            // amount of 0; pricing it at once fills price and unit from the list for a net of
            // zero.
            storeItem(
                TicketItemEntity(
                    id.toString(), ticket.account_id, ticket.id, commodityId?.toString(), time, userId.toString(), null, null,
                    null, null, null, unit, null, null, null, time, null, false, ItemType.COMMODITY.name, 0,
                ),
                reprice = true,
            )
        }.orThrow()
        return id
    }

    /** Stores the item as it stands (its amount priced again). */
    suspend fun saveItem(ownerId: Uuid, itemId: Uuid): SaveResult<Unit> = updateItem(itemId) { it }

    // Stored as the plain string of the percent, so 12.5 stays "12.5" with no exponent, and read
    // back through BigDecimal.
    suspend fun updateContamination(ownerId: Uuid, itemId: Uuid, contamination: Percentage?): SaveResult<Unit> =
        updateItem(itemId) { it.copy(contamination = contamination?.percent?.toPlainString()) }

    // The deduction is taken off the net, along with tare, when the item is priced.
    suspend fun updateDeduction(ownerId: Uuid, itemId: Uuid, deduction: Weight?): SaveResult<Unit> =
        updateItem(itemId) { it.copy(deduction = deduction?.thousandths) }

    // A note alone leaves price and amount as they were.
    suspend fun updateNote(ownerId: Uuid, itemId: Uuid, note: String?): SaveResult<Unit> =
        updateItem(itemId, reprice = false) { it.copy(notes = note) }

    /** A price given by hand ([manual]) stays when the weights change; a null price goes back to the list's. */
    suspend fun updatePrice(ownerId: Uuid, itemId: Uuid, price: Price?, manual: Boolean): SaveResult<Unit> =
        updateItem(itemId) { it.copy(price = price?.tenThousandths, is_manual_price = manual && price != null) }

    // Stored in thousandths; a null weight counts as zero in the net.
    suspend fun updateGrossWeight(itemId: Uuid, weight: Weight?): SaveResult<Unit> =
        updateItem(itemId) { it.copy(gross = weight?.thousandths) }

    // A higher tare lowers the net, and so lowers the amount when the item is priced.
    suspend fun updateTareWeight(itemId: Uuid, weight: Weight?): SaveResult<Unit> =
        updateItem(itemId) { it.copy(tare = weight?.thousandths) }

    /** Puts the item on another commodity, priced from the list again unless its price was given by hand. */
    suspend fun updateCommodity(itemId: Uuid, commodityId: CommodityId?): SaveResult<Unit> =
        updateItem(itemId) { it.copy(commodity_id = commodityId?.toString()) }

    /** Moves the item to another ticket, where it is priced from that ticket's price list. */
    suspend fun move(ownerId: Uuid, itemId: Uuid, moveToTicketId: Uuid): SaveResult<Unit> =
        updateItem(itemId) { it.copy(ticket_id = moveToTicketId.toString()) }

    // Shared by all item setters: change edits the stored row, modified_at is stamped, and
    // storeItem prices the row again unless reprice is false.
    private suspend fun updateItem(itemId: Uuid, reprice: Boolean = true, change: suspend (TicketItemEntity) -> TicketItemEntity): SaveResult<Unit> =
        database.write {
            // A missing item ends the write without any change.
            val current = tickets.item(itemId.toString()) ?: return@write
            storeItem(change(current).copy(modified_at = now()), reprice)
        }

    /** Stores the item and records its pending change; call it inside a write. */
    internal suspend fun storeItem(item: TicketItemEntity, reprice: Boolean) {
        // Pricing happens before the upsert, so the stored row and the recorded DTO hold the same
        // price and amount.
        val row = if (reprice) priced(item) else item
        tickets.upsertItem(row)
        // Unlike ticket changes, the server receives the whole item as an ItemDTO.
        database.recordChange("ticket_item", row.id, UPSERT, ItemDTO.serializer(), row.toItemDto())
    }

    /** The item with its list price (unless manual) and its amount for the current weights. */
    internal suspend fun priced(item: TicketItemEntity): TicketItemEntity {
        // Only commodity items are priced; other types are stored as given.
        if (item.item_type != ItemType.COMMODITY.name) return item
        // Null weights count as zero, and nothing keeps the net from going below zero. Gross
        // 1500.000, tare 400.000 and deduction 100.000 give a net of 1000.000, which is 1000000
        // thousandths.
        val net = Weight((item.gross ?: 0) - (item.tare ?: 0) - (item.deduction ?: 0))
        // Looked up only for non-manual prices; a manual price keeps its stored value.
        val listed = if (item.is_manual_price) null else listPrice(item, net)
        // A non-manual item whose list price can't be found gets a null price, replacing any price
        // it had.
        val price = if (item.is_manual_price) item.price else listed?.first?.tenThousandths
        // The unit is the list item's, else the stored one, else POUND.
        val unit = listed?.second ?: item.unit?.let(PricingUnit::valueOf) ?: PricingUnit.POUND
        val contamination = item.contamination?.let { Percentage(BigDecimal(it)) }
        // Without a price the amount is zero.
        val amount = price?.let { itemAmount(net, contamination, Price(it), unit) } ?: Money.ZERO
        // amount and charge are both set to the same number of cents.
        return item.copy(price = price, unit = unit.name, amount = amount.cents, charge = amount.cents)
    }

    /** The price of the item's commodity on the ticket's price list, from the tier its net weight falls in. */
    private suspend fun listPrice(item: TicketItemEntity, net: Weight): Pair<Price, PricingUnit>? {
        // Any step that finds nothing returns null, and priced then leaves the item without a
        // price.
        val commodityId = item.commodity_id ?: return null
        val ticket = tickets.get(item.ticket_id) ?: return null
        val pricing = database.pricing()
        // The price list is the first one set among these: the ticket's own, its driver's
        // (customer_id), the location's default, then the account's default.
        val priceListId = ticket.price_list_id
            ?: ticket.customer_id?.let { database.customers().get(it) }?.price_list_id
            ?: database.locations().get(ticket.location_id)?.default_price_list_id
            ?: pricing.defaultPriceList(ticket.account_id)
            ?: return null
        // The commodity's entry on that list, looked up for the current time.
        val listItem = pricing.priceListItem(priceListId, commodityId, now()) ?: return null
        // Tiers arrive with a null minimum first, then ordered by minimum, and the first tier with
        // min ≤ net < max wins; a null bound is open. With one tier up to 1000.000 and another
        // from 1000.000, a net of exactly 1000.000 falls in the second.
        val tier = database.prices().tiers(listItem.id).firstOrNull { tier ->
            (tier.min_weight == null || net.thousandths >= tier.min_weight) && (tier.max_weight == null || net.thousandths < tier.max_weight)
        } ?: return null
        // A formula that does not parse as Valid gives no price.
        val formula = (PriceFormula.parse(tier.formula) as? ParsedFormula.Valid)?.formula ?: return null
        // Every price variable of the account is supplied by name with its current value.
        val variables = pricing.variables(ticket.account_id).associate { it.variable_name to PriceVariableValue(BigDecimal(it.current_value)) }
        // An evaluation that is not a Value gives no price.
        val price = (formula.evaluate(variables) as? EvaluationResult.Value)?.value ?: return null
        return price to PricingUnit.valueOf(listItem.pricing_unit)
    }

    // The currency is worked out once and passed to every item.
    internal suspend fun toTicket(row: TicketEntity): Ticket {
        val currency = currencyOf(row)
        val customers = database.customers()
        // Pictures are split by filename: the first one starting with "signature" is the
        // signature, and the first other one is the picture.
        val pictures = database.pictures().forEntity(row.id).map { it.toPicture() }
        return Ticket(
            id = TicketId(row.id.toUuid()),
            accountId = AccountId(row.account_id.toUuid()),
            locationId = LocationId(row.location_id.toUuid()),
            serialNumber = row.serial_number,
            tentativeSerialNumber = row.tentative_serial_number,
            currency = currency,
            status = TicketStatus.valueOf(row.status),
            description = row.description,
            driver = row.customer_id?.let { customers.get(it) }?.let { customerRepository.toCustomer(it) },
            vehicle = row.vehicle_id?.let { customers.vehicle(it) }?.toVehicle(),
            vendor = row.vendor_id?.let { customers.get(it) }?.let { customerRepository.toCustomer(it) },
            priceListId = row.price_list_id?.let { PriceListId(it.toUuid()) },
            createdAt = row.created_at.toInstant(),
            modifiedAt = row.modified_at.toInstant(),
            activeDeviceId = row.active_device_id?.let { DeviceId(it.toUuid()) },
            tillStationId = row.till_station_id?.let { TillStationId(it.toUuid()) },
            items = tickets.items(row.id).map { toItem(it, currency) },
            picture = pictures.firstOrNull { !it.filename.startsWith("signature") },
            signature = pictures.firstOrNull { it.filename.startsWith("signature") },
        )
    }

    // A missing or deleted commodity leaves categoryId and name null, since the commodity lookup
    // skips deleted rows.
    private suspend fun toItem(row: TicketItemEntity, currency: Currency): Item {
        val commodity = row.commodity_id?.let { database.commodities().get(it) }
        return Item(
            id = ItemId(row.id.toUuid()),
            ticketId = TicketId(row.ticket_id.toUuid()),
            type = ItemType.valueOf(row.item_type),
            commodityId = row.commodity_id?.let { CommodityId(it.toUuid()) },
            categoryId = commodity?.let { CategoryId(it.category_id.toUuid()) },
            name = commodity?.name,
            createdAt = row.created_at.toInstant(),
            createdBy = UserId(row.created_by_user_id.toUuid()),
            grossWeight = row.gross?.let(::Weight),
            tareWeight = row.tare?.let(::Weight),
            deduction = row.deduction?.let(::Weight),
            contamination = row.contamination?.let { Percentage(BigDecimal(it)) },
            price = row.price?.let(::Price),
            pricingUnit = row.unit?.let(PricingUnit::valueOf),
            amount = Money(row.amount),
            currency = currency,
            notes = row.notes,
            reconciled = row.reconciled?.let { ReconciliationId(it.toUuid()) },
            isManualPrice = row.is_manual_price,
            pictures = database.pictures().forEntity(row.id).map { it.toPicture() },
        )
    }

    // A null ticket, or a null currency column, falls back to USD.
    private fun currencyOf(row: TicketEntity?): Currency = Currency.forCode(CurrencyCode.parse(row?.currency ?: "USD"))
}

/** Which status a ticket may go to from each status; payment makes an open ticket PAID. */
internal val allowedStatusChanges: Map<TicketStatus, Set<TicketStatus>> = mapOf(
    TicketStatus.OPEN to setOf(TicketStatus.HELD, TicketStatus.PAID, TicketStatus.VOIDED),
    TicketStatus.HELD to setOf(TicketStatus.OPEN, TicketStatus.VOIDED),
    TicketStatus.PAID to setOf(TicketStatus.CLOSED),
    TicketStatus.CLOSED to emptySet(),
    TicketStatus.VOIDED to emptySet(),
)

/**
 * What an item comes to: its net weight less the contamination share, in pricing units, at [price]
 * per unit, to the cent (half up).
 */
internal fun itemAmount(net: Weight, contamination: Percentage?, price: Price, unit: PricingUnit): Money {
    // The share left after contamination: 5 percent gives 100 - 5 with the point moved two places
    // left, which is 0.95; no contamination gives 1.
    val clean = (contamination?.percent ?: BigDecimal.ZERO).let { BigDecimal(100).subtract(it).movePointLeft(2) }
    // Net weight times that share, divided by the unit's multiplier: a net of 1000 with 5 percent
    // contamination and a multiplier of 1 gives 950 units.
    val quantity = net.toBigDecimal().multiply(clean).divide(BigDecimal(unit.multiplier))
    // At 0.25 a unit, 950 units come to 237.50; half-up rounding turns 0.125 into 0.13.
    return Money.of(quantity.multiply(price.toBigDecimal()).setScale(2, RoundingMode.HALF_UP))
}

/**
 * Success gives its value. Either error kind is thrown as an IllegalStateException, keeping the
 * server's message, or a fixed text for the network case.
 */
internal fun <T> SaveResult<T>.orThrow(): T = when (this) {
    is SaveResult.Success -> value
    is SaveResult.ServerError -> error(message)
    SaveResult.NetworkError -> error("Network error")
}

/**
 * Positional mapping from row to DTO; nullable columns stay null, while amount is always present.
 */
internal fun TicketItemEntity.toItemDto() = ItemDTO(
    ItemId(id.toUuid()), AccountId(account_id.toUuid()), TicketId(ticket_id.toUuid()), commodity_id?.let { CommodityId(it.toUuid()) },
    created_at.toInstant(), UserId(created_by_user_id.toUuid()), gross?.let(::Weight), tare?.let(::Weight), deduction?.let(::Weight),
    contamination?.let { Percentage(BigDecimal(it)) }, price?.let(::Price), unit?.let(PricingUnit::valueOf), charge?.let(::Money), notes,
    reconciled?.let { ReconciliationId(it.toUuid()) }, modified_at.toInstant(), deleted_at?.toInstant(), is_manual_price,
    ItemType.valueOf(item_type), Money(amount),
)
