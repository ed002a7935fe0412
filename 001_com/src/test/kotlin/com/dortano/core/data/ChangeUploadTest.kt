package com.dortano.core.data

import com.dortano.core.data.local.PendingChangeEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CategorySave
import com.dortano.core.model.UserId
import com.dortano.core.preferences.PreferenceManager
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class ChangeUploadTest {
    @Test
    fun `pending changes reach the backend and leave the table, a rejected one stays for the retry`() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        val data = Files.createTempDirectory("backend")
        thread(isDaemon = true) { stubs.backend.main(arrayOf(port.toString(), data.toString())) }
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100)
        val client = createSupabaseClient("http://127.0.0.1:$port", ANON_KEY) {
            install(Auth) {
                sessionManager = MemorySessionManager()
                alwaysAutoRefresh = false
                autoLoadFromStorage = false
            }
            install(Postgrest)
        }
        client.auth.signInWith(Email) {
            email = "owner@example.com"
            password = "owner-pass-1"
        }
        LocalDatabaseFixture().use { fixture ->
            val database = fixture.database
            val changes = ChangeRepository(database, client, PreferenceManager(File(fixture.folder, "settings.preferences_pb"), database))
            val id = CategoryId()
            AdjustmentRepository(database).saveCategory(CategorySave(id, AccountId(Uuid.parse("010ec466-e9e3-4fd4-8f7d-c0732e0e608b")), "Copper", null, null))
            assertEquals(1, changes.ticketCountFlow(UserId()).first())

            assertTrue(changes.uploadPending())
            assertEquals(0, database.pendingChanges().all().size)
            val rows = client.postgrest.from("category").select { filter { eq("id", id.toString()) } }.decodeList<JsonObject>()
            assertEquals("Copper", rows.single()["name"]!!.jsonPrimitive.content)

            database.pendingChanges().insert(PendingChangeEntity(table_name = "no_such_table", row_id = "1", operation = UPSERT, payload = "{}", created_at = 0))
            assertFalse(changes.uploadPending())
            assertEquals(1, database.pendingChanges().all().size)
        }
    }

    private companion object {
        const val ANON_KEY = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJpc3MiOiJzdXBhYmFzZSIsInJlZiI6ImxvY2FsIiwicm9sZSI6ImFub24iLCJpYXQiOjE3NjcyMjU2MDAsImV4cCI6NDEwMjQ0NDgwMH0.YbTaMSbWGzikq3CcUJ7RFJNs7QhlxeAXG83gHCKHxwE"
    }
}
