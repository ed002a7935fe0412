package com.dortano.core.data

import androidx.room3.withWriteTransaction
import androidx.sqlite.SQLiteException
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.PendingChangeEntity
import com.dortano.core.model.SaveResult
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

// Local writes: each change goes to the account database together with a pending change (table,
// row id, operation, JSON payload) that the upload sends to the backend later.

internal val payloadJson = Json { encodeDefaults = true }

internal const val UPSERT = "upsert"
internal const val DELETE = "delete"

internal fun now(): Long = Clock.System.now().toEpochMilliseconds()

internal fun Long.toInstant(): Instant = Instant.fromEpochMilliseconds(this)

/** Runs [block] as one write transaction; a database failure becomes a [SaveResult.ServerError]. */
internal suspend fun <T> AccountDatabase.write(block: suspend () -> T): SaveResult<T> =
    try {
        SaveResult.Success(withWriteTransaction { block() })
    } catch (e: SQLiteException) {
        SaveResult.ServerError(e.message ?: e.toString())
    }

/** Records [payload] as a pending change of [table] row [rowId]; call it inside [write]. */
internal suspend fun <T> AccountDatabase.recordChange(
    table: String,
    rowId: Any,
    operation: String,
    serializer: KSerializer<T>,
    payload: T,
) {
    pendingChanges().insert(
        PendingChangeEntity(
            table_name = table,
            row_id = rowId.toString(),
            operation = operation,
            payload = payloadJson.encodeToString(serializer, payload),
            created_at = now(),
        )
    )
}
