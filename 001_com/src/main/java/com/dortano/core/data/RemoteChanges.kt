package com.dortano.core.data

import androidx.room3.useReaderConnection
import androidx.room3.useWriterConnection
import androidx.sqlite.SQLiteStatement
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.model.AuditReason
import com.dortano.core.model.ItemType
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.ShipmentStatus
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.till.OwnershipMode
import com.dortano.core.model.till.TillCountKind
import com.dortano.core.model.till.TillMovementType
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.model.weight.UnitOfMeasure
import io.github.jan.supabase.realtime.PostgresAction
import java.math.RoundingMode
import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

// Changes made elsewhere, as the backend's realtime pushes them, applied to the account database:
// each row goes in under its wire column names, its values stored as the entities keep them
// (instants epoch milliseconds, money cents, weights thousandths, prices ten-thousandths,
// contamination in percent).

/** A local table: its columns with their SQLite types, and its primary key columns. */
internal class LocalTable(val name: String, val columns: Map<String, String>, val key: List<String>)

/** The account database's tables that mirror a backend table. */
internal suspend fun AccountDatabase.mirroredTables(): List<LocalTable> = useReaderConnection { connection ->
    connection.usePrepared(
        "SELECT m.name, p.name, p.type, p.pk FROM sqlite_master m JOIN pragma_table_info(m.name) p " +
            "WHERE m.type = 'table' AND m.name NOT LIKE 'sqlite%' AND m.name NOT LIKE 'room%' AND m.name <> ? ORDER BY m.name, p.pk",
    ) { statement ->
        statement.bindText(1, "pending_change")
        val rows = mutableListOf<List<String>>()
        while (statement.step()) rows += List(3) { statement.getText(it) } + statement.getLong(3).toString()
        rows.groupBy { it[0] }.map { (table, columns) ->
            LocalTable(table, columns.associate { it[1] to it[2] }, columns.filter { it[3] != "0" }.map { it[1] })
        }
    }
}

/** Applies one pushed change of [table] to the local rows. */
internal suspend fun AccountDatabase.apply(table: LocalTable, action: PostgresAction) {
    val (sql, values) = when (action) {
        is PostgresAction.Insert -> table.upsert(action.record)
        is PostgresAction.Update -> table.upsert(action.record)
        is PostgresAction.Delete -> {
            val match = table.key.takeIf { action.oldRecord.keys.containsAll(it) } ?: action.oldRecord.keys.filter { it in table.columns }
            "DELETE FROM \"${table.name}\" WHERE " + match.joinToString(" AND ") { "\"$it\" IS ?" } to
                match.map { it to action.oldRecord.getValue(it) }
        }
        else -> return
    }
    useWriterConnection { connection ->
        connection.usePrepared(sql) { statement ->
            values.forEachIndexed { index, (column, value) -> statement.bind(index + 1, table, column, value) }
            statement.step()
        }
    }
    invalidationTracker.refreshAsync()
}

/** Stores [records] of [table] as the backend holds them, but for the rows that have changes waiting for the upload. */
internal suspend fun AccountDatabase.store(table: LocalTable, records: List<JsonObject>) {
    val waiting = pendingChanges().all().filter { it.table_name == table.name }.map { it.row_id }.toSet()
    useWriterConnection { connection ->
        for (record in records.filter { (it["id"] as? JsonPrimitive)?.content !in waiting }) {
            val (sql, values) = table.upsert(record)
            connection.usePrepared(sql) { statement ->
                values.forEachIndexed { index, (column, value) -> statement.bind(index + 1, table, column, value) }
                statement.step()
            }
        }
    }
    invalidationTracker.refreshAsync()
}

/**
 * The statement storing [record]; a table whose local key the backend doesn't send (price tiers, keyed
 * by a local row id) takes a row that it already holds in every sent column only once.
 */
private fun LocalTable.upsert(record: JsonObject): Pair<String, List<Pair<String, JsonElement>>> {
    val values = record.filterKeys { it in columns }.toList()
    val names = values.map { "\"${it.first}\"" }
    if (!record.keys.containsAll(key)) {
        return "INSERT INTO \"$name\" (${names.joinToString()}) SELECT ${names.joinToString { "?" }} " +
            "WHERE NOT EXISTS (SELECT 1 FROM \"$name\" WHERE ${names.joinToString(" AND ") { "$it IS ?" }})" to values + values
    }
    return "INSERT INTO \"$name\" (${names.joinToString()}) VALUES (${names.joinToString { "?" }}) " +
        "ON CONFLICT DO UPDATE SET ${names.joinToString { "$it = excluded.$it" }}" to values
}

private fun SQLiteStatement.bind(index: Int, table: LocalTable, column: String, value: JsonElement) {
    when {
        value is JsonNull -> bindNull(index)
        value !is JsonPrimitive -> bindText(index, value.toString())
        table.columns[column] == "INTEGER" -> bindLong(index, value.toStored(SCALES["${table.name}.$column"] ?: SCALES[column] ?: 0))
        "${table.name}.$column" in ENUMS -> bindText(index, ENUMS.getValue("${table.name}.$column")[value.content] ?: value.content)
        "${table.name}.$column" in FRACTIONS -> bindText(index, value.content.toBigDecimal().movePointRight(2).toPlainString())
        else -> bindText(index, value.content)
    }
}

/** A wire value as an INTEGER column keeps it: a boolean as 0/1, an instant in milliseconds, a decimal in its smallest unit. */
private fun JsonPrimitive.toStored(scale: Int): Long {
    booleanOrNull?.let { return if (it) 1 else 0 }
    val decimal = content.toBigDecimalOrNull() ?: return Instant.parse(content).toEpochMilliseconds()
    return decimal.movePointRight(scale).setScale(0, RoundingMode.HALF_UP).longValueExact()
}

/** Decimal places of the columns the entities keep in a smaller unit (table.column before column). */
private val SCALES = mapOf(
    "amount" to 2, "charge" to 2, "total" to 2, "rounding_interval" to 2, "opening_float" to 2,
    "closing_expected" to 2, "closing_actual" to 2, "variance" to 2, "low_balance_threshold" to 2,
    "gross" to 3, "tare" to 3, "deduction" to 3, "min_weight" to 3, "max_weight" to 3, "adjustment" to 3,
    "inventory_reconciliation.amount" to 3, "price" to 4,
)

/** The columns the backend keeps as a fraction of one and the entities as a percent. */
private val FRACTIONS = setOf("ticket_item.contamination")

/** The enum columns, which the entities keep under the constant's name and the backend under its serial name. */
private val ENUMS: Map<String, Map<String, String>> = mapOf(
    "account.unit" to names(UnitOfMeasure.serializer(), UnitOfMeasure.entries),
    "commodity.unit_of_measure" to names(UnitOfMeasure.serializer(), UnitOfMeasure.entries),
    "package.unit_of_measure" to names(UnitOfMeasure.serializer(), UnitOfMeasure.entries),
    "price_list_item.pricing_unit" to names(PricingUnit.serializer(), PricingUnit.entries),
    "ticket_item.unit" to names(PricingUnit.serializer(), PricingUnit.entries),
    "ticket_item.item_type" to names(ItemType.serializer(), ItemType.entries),
    "ticket.status" to names(TicketStatus.serializer(), TicketStatus.entries),
    "shipment.status" to names(ShipmentStatus.serializer(), ShipmentStatus.entries),
    "package.status" to names(PackageStatus.serializer(), PackageStatus.entries),
    "package.package_type" to names(PackageType.serializer(), PackageType.entries),
    "payment.payment_type" to names(PaymentMethod.serializer(), PaymentMethod.entries),
    "ticket_audit.reason" to names(AuditReason.serializer(), AuditReason.entries),
    "till_station.ownership_mode" to names(OwnershipMode.serializer(), OwnershipMode.entries),
    "till_count.kind" to names(TillCountKind.serializer(), TillCountKind.entries),
    "till_movement.type" to names(TillMovementType.serializer(), TillMovementType.entries),
)

private fun <E : Enum<E>> names(serializer: KSerializer<E>, entries: List<E>): Map<String, String> =
    entries.associate { serializer.descriptor.getElementName(it.ordinal) to it.name }
