/*
 * Builds the ticket side of a test on top of a LocalDatabaseFixture, sharing its database and
 * folder. The customer, ticket, till and payment repositories are wired in order, and each later
 * one takes the earlier ones. setUp must run before ticket or weighed, because it writes the
 * account row, a location and a user and sets locationId. commodity adds a commodity with one
 * price item on the account's default list.
 */
package com.dortano.core.data

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight
import com.dortano.core.data.local.AccountEntity
import com.dortano.core.data.local.CommodityEntity
import com.dortano.core.data.local.CustomerEntity
import com.dortano.core.data.local.PriceListEntity
import com.dortano.core.data.local.PriceListItemEntity
import com.dortano.core.data.local.PriceTierEntity
import com.dortano.core.data.till.TillRepository
import com.dortano.core.model.Account
import com.dortano.core.model.Address
import com.dortano.core.model.CommodityId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.ItemId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import com.dortano.core.preferences.PreferenceManager
import io.fluidsonic.currency.Currency
import io.fluidsonic.currency.CurrencyCode
import java.io.File
import kotlin.time.Instant
import kotlin.uuid.Uuid

/** The ticket side of the account database: an account, a location, a priced commodity and the repositories. */
class TicketFixture(val base: LocalDatabaseFixture, roundingIncrement: Long? = null, cashDrawer: Boolean = false) {
    val database = base.database
    /**
     * The settings file sits in the base folder, so closing the base deletes it.
     */
    val preferences = PreferenceManager(File(base.folder, "settings.preferences_pb"), database)
    val customers = CustomerRepository(database)
    val tickets = TicketRepository(database, customers)
    val tills = TillRepository(database, preferences)
    val payments = PaymentRepository(database, tickets, tills, preferences)
    /**
     * A given roundingIncrement becomes a Money amount; cashDrawer becomes whether the cash drawer
     * is enabled.
     */
    val account = Account(
        base.accountId, "Yard", Address(null, null, null, null, null, null), null, null, Instant.fromEpochMilliseconds(0),
        UnitOfMeasure.POUND, UserId(), roundingIncrement?.let(::Money), null, Currency.forCode(CurrencyCode.parse("USD")),
        null, null, null, false, cashDrawer,
    )
    /**
     * Reading this lateinit property before setUp throws UninitializedPropertyAccessException.
     */
    lateinit var locationId: Uuid
    /**
     * This is a random id with no row until setUp replaces it with a stored user.
     */
    var user = UserId()

    suspend fun setUp(): TicketFixture {
        // The row repeats the Account fields: POUND and USD as text, and the rounding increment as
        // cents.
        database.accounts().upsert(
            AccountEntity(
                account.id.toString(), "Yard", null, null, null, null, null, null, null, null, "POUND", account.owner.toString(),
                account.roundingIncrement?.cents, null, "USD", null, null, null, false, account.cashDrawerEnabled, 0,
            )
        )
        locationId = Uuid.parse(base.location("Main yard"))
        user = base.user("Sam")
        // Returns itself so that construction and setUp can be chained.
        return this
    }

    /** A commodity priced by [formula] per [multiplier]-pound unit on the account's default list. */
    suspend fun commodity(name: String, formula: String, unit: String = "POUND"): CommodityId {
        val id = CommodityId()
        val category = Uuid.random().toString()
        // The commodity itself is always stored in POUND; unit only goes on the price list item
        // below.
        database.commodities().upsert(
            CommodityEntity(id.toString(), account.id.toString(), null, category, name, "POUND", false, null, null, true, false, false, 0, null)
        )
        // The first call creates a Retail list flagged as default. Later calls expect
        // defaultPriceList to find it, so all commodities share one list.
        val list = database.pricing().defaultPriceList(account.id.toString()) ?: Uuid.random().toString().also {
            database.prices().upsertList(PriceListEntity(it, account.id.toString(), "Retail", true, 0, null))
        }
        val item = Uuid.random().toString()
        database.prices().upsertItem(PriceListItemEntity(item, account.id.toString(), id.toString(), list, 0, unit, 0))
        // A single tier with no weight bounds, so formula prices every weight.
        database.prices().insertTiers(listOf(PriceTierEntity(price_list_item_id = item, min_weight = null, max_weight = null, formula = formula)))
        return id
    }

    suspend fun customer(family: String, given: String): CustomerId {
        val id = CustomerId()
        database.customers().upsert(
            CustomerEntity(
                id.toString(), account.id.toString(), family, given, null, null, null, null, null, null, null, null, null, null,
                null, false, null, null, null, null, 0, 0, null,
            )
        )
        return id
    }

    suspend fun ticket(): TicketId = tickets.createTicket(account, user, locationId, null)

    /** An item of [commodity] on [ticket] weighed at [gross] and [tare] pounds. */
    suspend fun weighed(ticket: TicketId, commodity: CommodityId, gross: Long, tare: Long = 0): ItemId {
        val item = tickets.addItem(user, ticket, commodity)
        // Each pound becomes 1000 Weight units, so gross 12 and tare 2 are stored as 12000 and
        // 2000. Tare is written even when it is 0.
        tickets.updateGrossWeight(item.value, Weight(gross * 1000))
        tickets.updateTareWeight(item.value, Weight(tare * 1000))
        return item
    }
}
