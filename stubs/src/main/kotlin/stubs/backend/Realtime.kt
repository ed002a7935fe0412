// Stand-in for Supabase Realtime (/realtime/v1/websocket): the Phoenix channel protocol (JSON objects
// for vsn 1.0.0, [join_ref, ref, topic, event, payload] arrays for 2.0.0) with heartbeats, channel
// join/leave and token updates, and postgres_changes pushed for every write to the joined account's rows.
package stubs.backend

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private class Message(val joinRef: String?, val ref: String?, val topic: String, val event: String, val payload: JsonObject)

/** One postgres_changes binding of a channel: its server id and the client's event/schema/table/filter. */
private class Binding(val id: Int, val config: JsonObject) {
    private val filter: Condition? = config.text("filter")?.let { parseFilter(it.substringBefore('='), it.substringAfter('=')) }

    fun matches(change: Change): Boolean {
        val event = config.text("event") ?: "*"
        val table = config.text("table")
        // Only the public schema can match in this stub, while Supabase Realtime streams any
        // schema in its publication; a filter is also tested against the old row of a DELETE here,
        // whereas Supabase Realtime does not filter delete events.
        return (event == "*" || event == change.type.name) &&
            (config.text("schema") ?: "public") in setOf("public", "*") &&
            (table == null || table == "*" || table == change.table) &&
            (filter == null || filter(change.record ?: change.oldRecord!!))
    }
}

private class Joined(val joinRef: String?, var accountId: String, val bindings: List<Binding>)

private class Client(val arrays: Boolean) {
    val outbox = Channel<String>(Channel.UNLIMITED)
    val channels = ConcurrentHashMap<String, Joined>()

    fun send(message: Message) {
        val text = if (arrays) {
            buildJsonArray {
                add(JsonPrimitive(message.joinRef)); add(JsonPrimitive(message.ref)); add(JsonPrimitive(message.topic))
                add(JsonPrimitive(message.event)); add(message.payload)
            }
        } else {
            buildJsonObject {
                put("topic", message.topic); put("event", message.event); put("payload", message.payload); put("ref", message.ref)
            }
        }
        outbox.trySend(text.toString())
    }

    fun reply(to: Message, status: String, response: JsonObject) = send(
        Message(to.joinRef, to.ref, to.topic, "phx_reply", buildJsonObject { put("status", status); put("response", response) }),
    )
}

class RealtimeHub(private val backend: Backend) {
    private val clients = CopyOnWriteArrayList<Client>()
    private val ids = AtomicInteger()

    /** Pushes [change] to every channel of its account whose bindings it matches. */
    fun publish(change: Change) {
        // Each column is reported with type text in this stub, while Supabase Realtime gives each
        // column's Postgres type.
        val columns = JsonArray(
            backend.store.schema[change.table]?.columns?.keys.orEmpty().map { buildJsonObject { put("name", it); put("type", "text") } },
        )
        val data = buildJsonObject {
            put("schema", "public"); put("table", change.table); put("commit_timestamp", now()); put("type", change.type.name)
            // old_record holds the whole previous row here, while Supabase by default sends only
            // the primary key columns unless the table's replica identity is full.
            put("record", change.record ?: JsonObject(emptyMap())); put("old_record", change.oldRecord ?: JsonObject(emptyMap()))
            put("columns", columns); put("errors", JsonNull)
        }
        clients.forEach { client ->
            client.channels.forEach { (topic, joined) ->
                val matched = joined.bindings.filter { joined.accountId == change.accountId && it.matches(change) }.map { it.id }
                if (matched.isNotEmpty()) {
                    val payload = buildJsonObject { put("data", data); put("ids", JsonArray(matched.map(::JsonPrimitive))) }
                    client.send(Message(joined.joinRef, null, topic, "postgres_changes", payload))
                }
            }
        }
    }

    suspend fun serve(session: DefaultWebSocketServerSession, version: String?) {
        val client = Client(arrays = version?.startsWith("2") ?: false)
        clients += client
        val writer = session.launch { for (text in client.outbox) session.send(Frame.Text(text)) }
        try {
            for (frame in session.incoming) {
                if (frame is Frame.Text) receive(client, decode(frame.readText(), client.arrays))
            }
        } finally {
            clients -= client
            client.outbox.close()
            writer.cancel()
        }
    }

    private fun decode(text: String, arrays: Boolean): Message {
        val element = Json.parseToJsonElement(text)
        fun JsonElement.string() = (this as? JsonPrimitive)?.contentOrNull
        return if (arrays) {
            val parts = element.jsonArray
            Message(parts[0].string(), parts[1].string(), parts[2].string()!!, parts[3].string()!!, parts[4].jsonObject)
        } else {
            val message = element.jsonObject
            Message(
                (message["join_ref"] ?: message["joinRef"])?.string(), message["ref"]?.string(), message.text("topic")!!,
                message.text("event")!!, message["payload"]?.jsonObject ?: JsonObject(emptyMap()),
            )
        }
    }

    private fun accountOfToken(token: String?): String? =
        (backend.tokens.verify(token)?.get("app_metadata") as? JsonObject)?.text("account_id")

    private fun receive(client: Client, message: Message) {
        when (message.event) {
            "heartbeat" -> client.reply(message, "ok", JsonObject(emptyMap()))
            "phx_join" -> join(client, message)
            "access_token" -> {
                val joined = client.channels[message.topic] ?: return
                val account = accountOfToken(message.payload.text("access_token"))
                if (account == joined.accountId) return
                client.channels.remove(message.topic)
                client.send(Message(joined.joinRef, null, message.topic, "phx_close", JsonObject(emptyMap())))
            }
            "phx_leave" -> {
                client.channels.remove(message.topic)
                client.reply(message, "ok", JsonObject(emptyMap()))
                client.send(Message(message.joinRef, null, message.topic, "phx_close", JsonObject(emptyMap())))
            }
            else -> client.reply(message, "ok", JsonObject(emptyMap()))
        }
    }

    /** Joins with the payload's access token; the channel then sees its account's changes only. */
    private fun join(client: Client, message: Message) {
        val config = message.payload["config"] as? JsonObject ?: JsonObject(emptyMap())
        val changes = (config["postgres_changes"] as? JsonArray).orEmpty().map { it.jsonObject }
        val account = accountOfToken(message.payload.text("access_token"))
        if (account == null && changes.isNotEmpty()) {
            client.reply(message, "error", buildJsonObject { put("reason", "Invalid JWT: a signed-in user's access token is needed") })
            return
        }
        val bindings = changes.map { change ->
            Binding(
                ids.incrementAndGet(),
                buildJsonObject { listOf("event", "schema", "table", "filter").forEach { key -> change[key]?.let { put(key, it) } } },
            )
        }
        client.channels[message.topic] = Joined(message.joinRef, account.orEmpty(), bindings)
        client.reply(
            message, "ok",
            buildJsonObject {
                put("postgres_changes", JsonArray(bindings.map { JsonObject(it.config + ("id" to JsonPrimitive(it.id))) }))
            },
        )
        bindings.forEach { binding ->
            val table = binding.config.text("table")
            val known = table == null || table == "*" || table in backend.store.schema
            val reply = buildJsonObject {
                put("status", if (known) "ok" else "error"); put("extension", "postgres_changes"); put("channel", message.topic.removePrefix("realtime:"))
                put(
                    "message",
                    if (known) "Subscribed to PostgreSQL" else "Unable to subscribe to changes with given parameters. " +
                        "Please check Realtime is enabled for the given connect parameters: [schema: public, table: $table, filters: []]",
                )
            }
            client.send(Message(message.joinRef, null, message.topic, "system", reply))
        }
    }
}
