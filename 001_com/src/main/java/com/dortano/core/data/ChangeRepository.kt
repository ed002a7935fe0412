package com.dortano.core.data

import co.touchlab.kermit.Logger
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.PendingChangeEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.UserId
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Uploads the pending changes that the local writes record, in the order they were made. */
@Inject
class ChangeRepository(
    private val database: AccountDatabase,
    private val supabase: SupabaseClient,
    private val preferences: PreferenceManager,
) {
    private val pendingChanges = database.pendingChanges()
    private val logger = Logger.withTag("ChangeRepository")

    suspend fun getDeviceId(): DeviceId = preferences.deviceId()

    /** How many changes still wait for the upload; emits again when that changes. */
    fun ticketCountFlow(userId: UserId): Flow<Int> = pendingChanges.observeCount()

    /** The changes waiting for the upload, oldest first. */
    fun pendingChanges(): Flow<List<PendingChangeEntity>> = pendingChanges.observeAll()

    /** The waiting changes whose last upload failed. */
    fun failedChanges(): Flow<List<PendingChangeEntity>> =
        pendingChanges.observeAll().map { changes -> changes.filter { it.error != null } }

    /** Sends each change as soon as it is recorded; a failed one stays and is retried after a pause. */
    suspend fun monitorChanges(accountId: AccountId, userId: UserId) {
        logger.i { "Uploading the changes of $userId in $accountId" }
        pendingChanges.observeCount().filter { it > 0 }.conflate().collect {
            while (!uploadPending()) delay(RETRY_DELAY)
        }
    }

    /** Sends the pending changes in order and deletes each one sent; false when one failed and stays. */
    suspend fun uploadPending(): Boolean {
        for (change in pendingChanges.all()) {
            try {
                send(change)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.w(e) { "Upload of change ${change.id} (${change.operation} ${change.table_name}) failed" }
                pendingChanges.fail(change.id, e.message ?: e.toString())
                return false
            }
            pendingChanges.delete(change.id)
        }
        return true
    }

    private suspend fun send(change: PendingChangeEntity) {
        val payload = payloadJson.parseToJsonElement(change.payload)
        val table = supabase.postgrest.from(change.table_name)
        when (change.operation) {
            UPSERT -> {
                if (change.table_name == "picture") uploadFile(change.row_id)
                table.upsert(payload.jsonObject)
            }
            DELETE -> table.delete { filter { eq("id", change.row_id) } }
            REPLACE -> {
                table.delete { filter { eq(REPLACED_BY.getValue(change.table_name), change.row_id) } }
                table.insert(payload.jsonArray)
            }
            else -> supabase.postgrest.rpc(change.operation, payload.jsonObject)
        }
    }

    /** Sends a picture's file to the photo storage under its key, before its row, so that whoever gets the row finds it. */
    private suspend fun uploadFile(key: String) {
        val path = database.pictures().get(key)?.local_path ?: return
        supabase.storage.from(PHOTOS).upload(key, File(path).readBytes()) { upsert = true }
    }

    private companion object {
        const val PHOTOS = "photos"

        val RETRY_DELAY = 30.seconds
        const val REPLACE = "replace"

        /** The column whose value is a replaced change's row id: all rows with it are replaced. */
        val REPLACED_BY = mapOf("user_role" to "user_id")
    }
}
