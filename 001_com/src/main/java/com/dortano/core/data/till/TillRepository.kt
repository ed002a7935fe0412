/*
 * Keeps tills in the account database and queues every local write for upload. Each write runs
 * inside database.write: it stores a row through the tills DAO, then passes the matching DTO to
 * database.recordChange. Reads are Flows from database.observe over the tables they depend on, and
 * the private extension functions at the end map entity rows to model types. A session is opened
 * with a counted float, takes movements, and is then closed or closed and reopened. Opening and
 * closing each store a TillCount as well. While a session is open, its expected cash is worked out
 * from its float and movements each time, not stored.
 */
package com.dortano.core.data.till

import com.dortano.core.data.UPSERT
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.DeviceStationBindingEntity
import com.dortano.core.data.local.TillCountEntity
import com.dortano.core.data.local.TillMovementEntity
import com.dortano.core.data.local.TillSessionEntity
import com.dortano.core.data.local.TillStationEntity
import com.dortano.core.data.now
import com.dortano.core.data.observe
import com.dortano.core.data.recordChange
import com.dortano.core.data.toInstant
import com.dortano.core.data.toUuid
import com.dortano.core.data.write
import com.dortano.core.common.value.Money
import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.SaveResult
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.till.DeviceStationBindingId
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillCountId
import com.dortano.core.model.till.TillCountKind
import com.dortano.core.model.till.TillDenominations
import com.dortano.core.model.till.TillEntry
import com.dortano.core.model.till.TillMovementId
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.till.TillSession
import com.dortano.core.model.till.TillSessionId
import com.dortano.core.model.till.TillStation
import com.dortano.core.model.till.TillStationId
import com.dortano.core.network.model.DeviceStationBindingDTO
import com.dortano.core.network.model.TillCountDTO
import com.dortano.core.network.model.TillMovementDTO
import com.dortano.core.network.model.TillSessionDTO
import com.dortano.core.network.model.TillStationDTO
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// The till's other names, one per package its callers import it from.
typealias CashDrawerRepository = TillRepository
/**
 * Another name for the same class. No extra behaviour comes with it.
 */
typealias CashDrawerService = TillRepository
typealias TicketDataSource = TillRepository

/** A warning about a recorded payment or movement: it went through, but not as asked. */
enum class PaymentRecord {
    /** Not recorded: the till does not hold enough cash for it. */
    Generic,

    /** Recorded without a till, as a one-off. */
    Fallback,
}

/** A recorded till movement (none when refused) and any warning about it. */
data class CashDrawerReceipt(val entry: TillEntry?, val record: PaymentRecord? = null)

/** A till looked up by id; null when there is none. */
data class TillLookup(val till: TillStation?)

/** This device's till settings: the till it takes payments into. */
data class DeviceTillSettings(val deviceId: DeviceId, val receiverTillStationId: Uuid?)

/** The outcome of a station save: the station written, or null with the reason it was not. */
data class StationSaveResult(val station: TillStation?, val error: String? = null)

/**
 * Tills (cash drawers): the stations, which device takes payments into which, their sessions from
 * opening float to closing count, the money moved in and out, and the balance these give.
 */
@Inject
class TillRepository(private val database: AccountDatabase, private val preferences: PreferenceManager) {
    /**
     * The DAO is taken once, when the repository is built, and every method below shares it.
     */
    private val tills = database.tills()

    /**
     * No is_active filter is applied, so inactive stations are listed too, unlike
     * observeActiveTills.
     */
    fun observeStations(accountId: AccountId): Flow<List<TillStation>> =
        database.observe("till_station") { tills.stations(accountId.toString()).map { it.toStation() } }

    /**
     * The is_active filter runs in memory, on the rows the stations query has already returned.
     */
    fun observeActiveTills(accountId: AccountId): Flow<List<TillStation>> =
        database.observe("till_station") { tills.stations(accountId.toString()).filter { it.is_active }.map { it.toStation() } }

    /**
     * A station with deleted_at set is reported the same as a missing one: TillLookup(null).
     */
    suspend fun getTill(tillId: Uuid): TillLookup = TillLookup(tills.station(tillId.toString())?.takeIf { it.deleted_at == null }?.toStation())

    /** The till this device is bound to. */
    fun stationForDevice(accountId: AccountId, deviceId: DeviceId): Flow<TillStation?> =
        database.observe("device_station_binding", "till_station") {
            // This takes two steps. The device's binding row gives station_id, then that station
            // is loaded. A missing binding, a missing station or a station marked deleted each
            // give null.
            tills.binding(accountId.toString(), deviceId.toString())?.let { tills.station(it.station_id) }
                ?.takeIf { it.deleted_at == null }?.toStation()
        }

    /**
     * Same Flow as stationForDevice.
     */
    fun observeDeviceStation(accountId: AccountId, deviceId: DeviceId): Flow<TillStation?> = stationForDevice(accountId, deviceId)

    /**
     * Wraps the raw device Uuid in DeviceId, then behaves as stationForDevice.
     */
    fun tillFlow(accountId: AccountId, deviceId: Uuid): Flow<TillStation?> = stationForDevice(accountId, DeviceId(deviceId))

    fun observeDeviceSettings(accountId: AccountId, deviceId: Uuid): Flow<DeviceTillSettings?> =
        database.observe("device_station_binding") {
            // Emits null when the device has no binding row. Otherwise the binding's station_id
            // string is parsed back to a Uuid.
            tills.binding(accountId.toString(), deviceId.toString())?.let { DeviceTillSettings(DeviceId(deviceId), it.station_id.toUuid()) }
        }

    /**
     * Always writes a full row, active, with created_at and modified_at both now.
     * isAssociationOwned is stored in opens_drawer and defaultPriceCents in low_balance_threshold.
     */
    suspend fun saveStation(
        userId: UserId,
        accountId: AccountId,
        id: Uuid,
        name: String,
        fundingMode: OwnershipMode,
        isAssociationOwned: Boolean,
        defaultPriceCents: Money,
    ): StationSaveResult {
        // The selected location is read once with first(). Without one, the method returns an
        // error before anything is written.
        val locationId = preferences.selectedLocation().first() ?: return StationSaveResult(null, "No location selected")
        // The upsert and its change record run in the same write block, so the row is written and
        // queued together.
        val result = database.write {
            val time = now()
            val row = TillStationEntity(
                id.toString(), accountId.toString(), locationId.toString(), name, fundingMode.name, isAssociationOwned,
                defaultPriceCents.cents, true, time, time, null,
            )
            tills.upsertStation(row)
            recordStation(row)
            row.toStation()
        }
        // Turns the write's SaveResult into a StationSaveResult carrying a message. For example,
        // NetworkError becomes StationSaveResult(null, "Network error").
        return when (result) {
            is SaveResult.Success -> StationSaveResult(result.value)
            is SaveResult.ServerError -> StationSaveResult(null, result.message)
            SaveResult.NetworkError -> StationSaveResult(null, "Network error")
        }
    }

    /**
     * Changes an existing station's editable columns. The copy keeps its id, account, location and
     * created_at. The parameters map to columns as in saveStation.
     */
    suspend fun updateStation(
        userId: UserId,
        id: Uuid,
        name: String,
        fundingMode: OwnershipMode,
        isAssociationOwned: Boolean,
        defaultPriceCents: Money,
        isActive: Boolean,
    ): SaveResult<Unit> = database.write {
        // An unknown id ends the write block early, with nothing written or recorded.
        val current = tills.station(id.toString()) ?: return@write
        val row = current.copy(
            name = name, ownership_mode = fundingMode.name, opens_drawer = isAssociationOwned,
            low_balance_threshold = defaultPriceCents.cents, is_active = isActive, modified_at = now(),
        )
        tills.upsertStation(row)
        recordStation(row)
    }

    /** Makes [tillId] the till this device takes payments into. */
    suspend fun bindTill(accountId: AccountId, deviceId: DeviceId, tillId: Uuid): SaveResult<Unit> = database.write {
        val time = now()
        // An existing binding for this device is reused, keeping its id and created_at, and only
        // its station_id is changed. Otherwise a new binding is made with a fresh id.
        val row = tills.binding(accountId.toString(), deviceId.toString())?.copy(station_id = tillId.toString(), modified_at = time)
            ?: DeviceStationBindingEntity(DeviceStationBindingId().toString(), accountId.toString(), deviceId.toString(), tillId.toString(), time, time, null)
        tills.upsertBinding(row)
        recordBinding(row)
    }

    /**
     * Same as bindTill, for callers that hold the device id as a raw Uuid.
     */
    suspend fun setDefault(accountId: AccountId, deviceId: Uuid, stationId: Uuid): SaveResult<Unit> =
        bindTill(accountId, DeviceId(deviceId), stationId)

    suspend fun clearDefault(accountId: AccountId, deviceId: Uuid): SaveResult<Unit> = database.write {
        // With no binding for the device there is nothing to clear, and the block ends without
        // writing.
        val current = tills.binding(accountId.toString(), deviceId.toString()) ?: return@write
        // A soft delete: the row stays and is upserted with deleted_at set, so the deletion is
        // uploaded like any other change.
        val row = current.copy(deleted_at = now(), modified_at = now())
        tills.upsertBinding(row)
        recordBinding(row)
    }

    fun getSessions(accountId: AccountId): Flow<List<TillSession>> =
        database.observe("till_session") { tills.sessions(accountId.toString()).map { it.toSession() } }

    /**
     * At most one open session per station is expected here; processEntries refuses to open a
     * second one.
     */
    fun openSessionForStation(stationId: TillStationId): Flow<TillSession?> =
        database.observe("till_session") { tills.openSession(stationId.toString())?.toSession() }

    fun getOpen(stationId: TillStationId): Flow<TillSession?> = openSessionForStation(stationId)

    fun observeActiveSession(stationId: TillStationId): Flow<TillSession?> = openSessionForStation(stationId)

    /** The cash the session should hold: its opening float and every movement since. */
    fun sessionBalance(sessionId: TillSessionId): Flow<Money> =
        database.observe("till_session", "till_movement") { balance(sessionId.toString()) }

    /**
     * Unlike sessionBalance, which gives zero, this gives null for an unknown session. Callers can
     * tell "no session" from "empty till".
     */
    fun observeCurrentCash(sessionId: TillSessionId): Flow<Money?> =
        database.observe("till_session", "till_movement") { tills.session(sessionId.toString())?.let { balance(it.id) } }

    fun sessionEntries(sessionId: TillSessionId): Flow<List<TillEntry>> =
        database.observe("till_movement") { tills.movements(sessionId.toString()).map { it.toEntry() } }

    /** The session's movements not yet uploaded. */
    fun pendingEntryCount(sessionId: TillSessionId): Flow<Int> =
        database.observe("till_movement", "pending_change") { tills.pendingMovements(sessionId.toString()) }

    /**
     * Adds each movement's signed amount to the opening float. For example, a float of 10000 with
     * movements of +2500 and -4000 gives 8500 cents. It does not look at whether the session is
     * closed.
     */
    internal suspend fun balance(sessionId: String): Money {
        // An unknown session counts as holding zero, not as an error.
        val session = tills.session(sessionId) ?: return Money.ZERO
        return tills.movements(sessionId).fold(Money(session.opening_float)) { sum, movement -> sum + Money(movement.amount) }
    }

    /** Opens a session on the station with the counted notes and coins as its float. */
    suspend fun processEntries(accountId: AccountId, stationId: TillStationId, userId: UserId, denominations: Map<String, Int>): SaveResult<TillSessionId> {
        // The open-session check runs before the write. When the station already has an open
        // session, nothing is written and a ServerError is returned.
        if (tills.openSession(stationId.toString()) != null) return SaveResult.ServerError("This till is already open")
        return database.write { open(accountId.toString(), stationId.toString(), userId, denominations) }
    }

    /**
     * Writes the session row first, then its OPENING count, because the count takes its id and
     * account from that row. It must run inside a write. The float is the total of the counted
     * denominations.
     */
    private suspend fun open(accountId: String, stationId: String, userId: UserId, denominations: Map<String, Int>): TillSessionId {
        val id = TillSessionId()
        val time = now()
        val station = tills.station(stationId)
        // The session gets an owning user only when the station's ownership_mode is SINGLE_USER.
        // Otherwise, or when the station is missing, user_id stays null.
        val owner = userId.toString().takeIf { station?.ownership_mode == OwnershipMode.SINGLE_USER.name }
        val row = TillSessionEntity(
            id.toString(), accountId, stationId, owner, userId.toString(), null, TillDenominations.total(denominations).cents,
            null, null, null, time, null, null, time,
        )
        tills.upsertSession(row)
        recordSession(row)
        count(row, TillCountKind.OPENING, userId, denominations)
        return id
    }

    /** Closes the session with its counted cash; the variance is the count less the balance. */
    suspend fun closeDrawer(accountId: AccountId, sessionId: TillSessionId, userId: UserId, counted: Map<String, Int>, note: String?): SaveResult<Unit> =
        database.write { close(sessionId.toString(), userId, counted, note) }

    /** Closes the session with its count and opens the next one with the counted cash as float. */
    suspend fun reconcileDrawer(accountId: AccountId, sessionId: TillSessionId, userId: UserId, counted: Map<String, Int>, note: String?): SaveResult<Unit> =
        database.write {
            // close returns null for an unknown or already-closed session. In that case no new
            // session is opened.
            val closed = close(sessionId.toString(), userId, counted, note) ?: return@write
            // The new session reuses the counted map as its float, so its opening_float equals the
            // closed session's closing_actual.
            open(closed.account_id, closed.station_id, userId, counted)
        }

    private suspend fun close(sessionId: String, userId: UserId, counted: Map<String, Int>, note: String?): TillSessionEntity? {
        // A session that is already closed gives null. Closing it twice therefore writes nothing
        // more.
        val session = tills.session(sessionId)?.takeIf { it.closed_at == null } ?: return null
        // The expected cash is computed before the row is changed. For example, with expected 8500
        // and counted 8000, variance is -500 cents, a shortfall.
        val expected = balance(sessionId).cents
        val actual = TillDenominations.total(counted).cents
        val time = now()
        val row = session.copy(
            closed_by = userId.toString(), closing_actual = actual, closing_expected = expected, variance = actual - expected,
            closed_at = time, note = note, modified_at = time,
        )
        tills.upsertSession(row)
        recordSession(row)
        count(row, TillCountKind.CLOSING, userId, counted)
        return row
    }

    /**
     * Stores a snapshot of the counted denominations. The map becomes a JSON object with each
     * count as a number, kept next to its total in cents. It must run inside a write.
     */
    private suspend fun count(session: TillSessionEntity, kind: TillCountKind, userId: UserId, denominations: Map<String, Int>) {
        val time = now()
        val json = JsonObject(denominations.mapValues { JsonPrimitive(it.value) })
        val row = TillCountEntity(
            TillCountId().toString(), session.account_id, session.id, kind.name, json.toString(),
            TillDenominations.total(denominations).cents, userId.toString(), time,
        )
        tills.insertCount(row)
        // The queued DTO carries the same JSON object and total, with created and modified both
        // set to the count's time.
        database.recordChange(
            "till_count", row.id, UPSERT, TillCountDTO.serializer(),
            TillCountDTO(
                TillCountId(row.id.toUuid()), AccountId(row.account_id.toUuid()), TillSessionId(row.session_id.toUuid()), kind, json,
                Money(row.total), userId, time.toInstant(), time.toInstant(),
            ),
        )
    }

    /** Money into the till (a bank load) or out of it (a payout); a payout above the till's cash is refused. */
    suspend fun recordMovement(
        account: AccountId,
        session: TillSessionId,
        station: TillStationId,
        cashier: UserId,
        type: TillMovementType,
        amountCents: Long,
        paymentMethodId: Uuid? = null,
        note: String? = null,
    ): SaveResult<CashDrawerReceipt> = database.write {
        // A payout is stored as a negative amount and any other type as given. A payout of 5000 is
        // recorded as -5000.
        val signed = if (type == TillMovementType.PAYOUT) -amountCents else amountCents
        // A payout above the session's balance is refused: with 3000 in the till, a 5000 payout
        // writes nothing and returns a receipt with a null entry and Generic. A payout equal to
        // the balance is allowed.
        if (type == TillMovementType.PAYOUT && amountCents > balance(session.toString()).cents) return@write CashDrawerReceipt(null, PaymentRecord.Generic)
        CashDrawerReceipt(movement(account.toString(), session.toString(), cashier, type, signed, null, note))
    }

    /** Records a movement of [amount] cents (negative when paid out); call it inside a write. */
    internal suspend fun movement(accountId: String, sessionId: String, userId: UserId, type: TillMovementType, amount: Long, ticketId: TicketId?, note: String?): TillEntry {
        // Stores amount exactly as passed, so the caller must already have applied the sign. Both
        // timestamps are set to the same now().
        val time = now()
        val row = TillMovementEntity(
            TillMovementId().toString(), accountId, sessionId, userId.toString(), type.name, amount, ticketId?.toString(), note, time, time,
        )
        tills.insertMovement(row)
        database.recordChange(
            "till_movement", row.id, UPSERT, TillMovementDTO.serializer(),
            TillMovementDTO(
                TillMovementId(row.id.toUuid()), AccountId(accountId.toUuid()), TillSessionId(sessionId.toUuid()), userId, type,
                Money(amount), ticketId, note, time.toInstant(), time.toInstant(),
            ),
        )
        // The entry is built from the inserted row, so it matches what was stored.
        return row.toEntry()
    }

    /**
     * Rebuilds typed ids from the row's strings. OwnershipMode.valueOf throws if ownership_mode
     * holds an unknown name.
     */
    private suspend fun recordStation(row: TillStationEntity) {
        database.recordChange(
            "till_station", row.id, UPSERT, TillStationDTO.serializer(),
            TillStationDTO(
                TillStationId(row.id.toUuid()), AccountId(row.account_id.toUuid()), LocationId(row.location_id.toUuid()), row.name,
                OwnershipMode.valueOf(row.ownership_mode), row.opens_drawer, Money(row.low_balance_threshold), row.is_active,
                row.created_at.toInstant(), row.modified_at.toInstant(), row.deleted_at?.toInstant(),
            ),
        )
    }

    /**
     * Used for new, rebound and soft-deleted bindings alike. deleted_at is passed through as
     * given.
     */
    private suspend fun recordBinding(row: DeviceStationBindingEntity) {
        database.recordChange(
            "device_station_binding", row.id, UPSERT, DeviceStationBindingDTO.serializer(),
            DeviceStationBindingDTO(
                DeviceStationBindingId(row.id.toUuid()), AccountId(row.account_id.toUuid()), DeviceId(row.device_id.toUuid()),
                TillStationId(row.station_id.toUuid()), row.created_at.toInstant(), row.modified_at.toInstant(), row.deleted_at?.toInstant(),
            ),
        )
    }

    /**
     * Reuses toSession for the typed fields. modified_at comes from the row, because TillSession
     * has no such field.
     */
    private suspend fun recordSession(row: TillSessionEntity) {
        val session = row.toSession()
        database.recordChange(
            "till_session", row.id, UPSERT, TillSessionDTO.serializer(),
            TillSessionDTO(
                session.id, session.accountId, session.stationId, session.userId, session.openedBy, session.closedBy,
                session.openingFloat, session.closingActual, session.expectedAmount, session.variance, session.openedAt,
                session.closedAt, session.note, row.modified_at.toInstant(),
            ),
        )
    }
}

/**
 * deleted_at is not carried into TillStation. Callers that care filter on the entity before
 * mapping.
 */
private fun TillStationEntity.toStation() = TillStation(
    TillStationId(id.toUuid()), AccountId(account_id.toUuid()), LocationId(location_id.toUuid()), name,
    OwnershipMode.valueOf(ownership_mode), opens_drawer, Money(low_balance_threshold), is_active, created_at.toInstant(),
    modified_at.toInstant(),
)

/**
 * Every nullable close column maps to null while the session is open, and user_id maps to null
 * when the session has no owner.
 */
private fun TillSessionEntity.toSession() = TillSession(
    TillSessionId(id.toUuid()), AccountId(account_id.toUuid()), TillStationId(station_id.toUuid()), user_id?.let { UserId(it.toUuid()) },
    UserId(opened_by.toUuid()), closed_by?.let { UserId(it.toUuid()) }, Money(opening_float), closing_actual?.let(::Money),
    closing_expected?.let(::Money), variance?.let(::Money), opened_at.toInstant(), closed_at?.toInstant(), note,
)

/**
 * type must hold a TillMovementType name, or valueOf throws.
 */
private fun TillMovementEntity.toEntry() = TillEntry(
    TillMovementId(id.toUuid()), TillSessionId(session_id.toUuid()), UserId(user_id.toUuid()), TillMovementType.valueOf(type),
    Money(amount), ticket_id?.let { TicketId(it.toUuid()) }, note, created_at.toInstant(),
)
