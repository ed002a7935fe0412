package com.dortano.core.data

import com.dortano.core.common.value.Weight
import com.dortano.core.data.local.PendingChangeEntity
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CategorySave
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ItemId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.UserRole
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemId
import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceTierSave
import com.dortano.core.model.weight.PricingUnit
import com.dortano.core.preferences.PreferenceManager
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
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
import kotlin.test.fail
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ChangeUploadTest {
    /** The backend stand-in on a free loopback port, and a client signed in as the seeded owner. */
    private suspend fun signedInClient(): SupabaseClient {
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
            install(Realtime)
        }
        client.auth.signInWith(Email) {
            email = "owner@example.com"
            password = "owner-pass-1"
        }
        return client
    }

    @Test
    fun `pending changes reach the backend and leave the table, a rejected one stays for the retry`() = runBlocking {
        val client = signedInClient()
        LocalDatabaseFixture().use { fixture ->
            val database = fixture.database
            val changes = ChangeRepository(database, client, PreferenceManager(File(fixture.folder, "settings.preferences_pb"), database))
            val id = CategoryId()
            AdjustmentRepository(database).saveCategory(CategorySave(id, ACCOUNT, "Copper", null, null))
            assertEquals(1, changes.ticketCountFlow(UserId()).first())

            assertTrue(changes.uploadPending())
            assertEquals(0, database.pendingChanges().all().size)
            val rows = client.postgrest.from("category").select { filter { eq("id", id.toString()) } }.decodeList<JsonObject>()
            assertEquals("Copper", rows.single()["name"]!!.jsonPrimitive.content)

            database.pendingChanges().insert(PendingChangeEntity(table_name = "no_such_table", row_id = "1", operation = UPSERT, payload = "{}", created_at = 0))
            assertFalse(changes.uploadPending())
            assertEquals(1, database.pendingChanges().all().size)
            // The rejected change is listed as waiting and as failed, with the backend's answer.
            assertEquals(listOf("no_such_table"), changes.pendingChanges().first().map { it.table_name })
            assertTrue(changes.failedChanges().first().single().error!!.isNotEmpty())
        }
    }

    @Test
    fun `rows written elsewhere arrive in the local database`() = runBlocking {
        val client = signedInClient()
        LocalDatabaseFixture().use { fixture ->
            val subscription = launch { AccountRepository(fixture.database, client).subscribe(ACCOUNT) { fail(it.toString()) } }
            withTimeout(10_000) {
                while (client.realtime.subscriptions.values.none { it.status.value == RealtimeChannel.Status.SUBSCRIBED }) delay(50)
            }
            val id = CategoryId()
            client.postgrest.from("category").insert(buildJsonObject { put("id", id.toString()); put("name", "Brass") })
            val category = withTimeout(10_000) {
                fixture.database.categories().observeAll(ACCOUNT.toString())
                    .map { rows -> rows.find { it.id == id.toString() } }.filterNotNull().first()
            }
            assertEquals("Brass", category.name)
            subscription.cancelAndJoin()
        }
    }

    @Test
    fun `the account's rows in the backend arrive once the subscription is joined, a row with a waiting change keeps it`() = runBlocking {
        val client = signedInClient()
        LocalDatabaseFixture().use { fixture ->
            val database = fixture.database
            val repository = AccountRepository(database, client)
            val seeded = client.postgrest.from("location").select().decodeList<JsonObject>().single()
            val locationId = seeded["id"]!!.jsonPrimitive.content
            val category = CategoryId()
            client.postgrest.from("category").insert(buildJsonObject { put("id", category.toString()); put("name", "Brass") })
            AdjustmentRepository(database).saveCategory(CategorySave(category, ACCOUNT, "Copper", null, null))

            val subscription = launch { repository.subscribe(ACCOUNT, onJoined = repository::pull) { fail(it.toString()) } }
            val location = withTimeout(10_000) {
                database.locations().observeAny().map { rows -> rows.find { it.id == locationId } }.filterNotNull().first()
            }
            assertEquals(seeded["name"]!!.jsonPrimitive.content, location.name)
            assertEquals("Copper", database.categories().observeAll(ACCOUNT.toString()).first().single { it.id == category.toString() }.name)
            subscription.cancelAndJoin()
        }
    }

    @Test
    fun `a user's licence and roles and a price's two tiers are accepted by the backend's tables`() = runBlocking {
        val client = signedInClient()
        LocalDatabaseFixture().use { fixture ->
            val database = fixture.database
            val changes = ChangeRepository(database, client, PreferenceManager(File(fixture.folder, "settings.preferences_pb"), database))
            AccountRepository(database, client).pull()
            AccessChecker(database, client).updateUser(OWNER, "Yard Owner", "WM-7", OWNER, setOf(UserRole.ADMIN, UserRole.CASHIER))
            val item = PriceListItemId()
            ProfileRepository(database).savePriceListItem(
                PriceListItemSave(item, ACCOUNT, CommodityId(), PriceListId(), Clock.System.now(), PricingUnit.POUND),
                listOf(PriceTierSave(item, ACCOUNT, null, Weight(100_000), "1.5"), PriceTierSave(item, ACCOUNT, Weight(100_000), null, "1.6")),
            )

            assertTrue(changes.uploadPending())
            val user = client.postgrest.from("user").select { filter { eq("id", OWNER.toString()) } }.decodeSingle<JsonObject>()
            assertEquals("WM-7", user["weighmaster_license"]!!.jsonPrimitive.content)
            val roles = client.postgrest.from("user_role").select().decodeList<JsonObject>()
            assertEquals(setOf("admin", "cashier"), roles.map { it["role_id"]!!.jsonPrimitive.content }.toSet())
            val tiers = client.postgrest.from("price_tier").select().decodeList<JsonObject>()
            assertEquals(setOf("1.5", "1.6"), tiers.map { it["formula"]!!.jsonPrimitive.content }.toSet())
        }
    }

    @Test
    fun `an item's contamination from the backend is stored as a percent`() = runBlocking {
        val client = signedInClient()
        LocalDatabaseFixture().use { fixture ->
            val id = ItemId()
            client.postgrest.from("ticket_item").insert(
                buildJsonObject { put("id", id.toString()); put("ticket_id", TicketId().toString()); put("contamination", 0.1); put("amount", 0) }
            )
            AccountRepository(fixture.database, client).pull()
            assertEquals("10", fixture.database.tickets().item(id.toString())?.contamination)
        }
    }

    private companion object {
        val ACCOUNT = AccountId(Uuid.parse("010ec466-e9e3-4fd4-8f7d-c0732e0e608b"))
        val OWNER = UserId(Uuid.parse("6ebd2bfc-3583-41a7-a714-079ed23a2f46"))

        const val ANON_KEY = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJpc3MiOiJzdXBhYmFzZSIsInJlZiI6ImxvY2FsIiwicm9sZSI6ImFub24iLCJpYXQiOjE3NjcyMjU2MDAsImV4cCI6NDEwMjQ0NDgwMH0.YbTaMSbWGzikq3CcUJ7RFJNs7QhlxeAXG83gHCKHxwE"
    }
}
