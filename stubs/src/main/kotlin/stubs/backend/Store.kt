// Stand-in for the Supabase backend's database: the tables of schema.json kept in memory and saved
// to one JSON file after every write, with the row rules Postgres and its row-level security apply
// (server-filled columns, the caller's account only, unique keys) and a change feed for Realtime.
package stubs.backend

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

val json = Json { encodeDefaults = true; prettyPrint = true }

fun now(): String = Clock.System.now().toString()

fun newId(): String = UUID.randomUUID().toString()

fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** An error the REST, storage or function routes answer with [status] and [body]. */
class ApiException(val status: Int, val body: JsonObject) : RuntimeException(body.toString())

fun restError(status: Int, code: String, message: String, details: String? = null) = ApiException(
    status,
    buildJsonObject {
        put("code", JsonPrimitive(code)); put("message", JsonPrimitive(message))
        put("details", JsonPrimitive(details)); put("hint", JsonNull)
    },
)

@Serializable
data class AuthUser(
    val id: String,
    val email: String,
    val password: String,
    @SerialName("user_id") val userId: String,
    @SerialName("created_at") val createdAt: String,
)

@Serializable
data class AuthSession(val id: String, @SerialName("auth_user_id") val authUserId: String)

@Serializable
data class RefreshToken(
    val token: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("issued_at") val issuedAt: Long,
    var revoked: Boolean = false,
    var child: String? = null,
)

@Serializable
class Data(
    @SerialName("jwt_secret") val jwtSecret: String,
    @SerialName("auth_users") val authUsers: MutableList<AuthUser> = mutableListOf(),
    val sessions: MutableList<AuthSession> = mutableListOf(),
    @SerialName("refresh_tokens") val refreshTokens: MutableList<RefreshToken> = mutableListOf(),
    /** Per account id; only the data file sets it, so nothing a client sends can lift the gates. */
    @SerialName("subscription_status") val subscriptionStatus: MutableMap<String, String> = mutableMapOf(),
    val tables: MutableMap<String, MutableList<JsonObject>> = mutableMapOf(),
)

/**
 * One table of schema.json. [scope] says whose a row is: "account_id" (that column), "id" (the
 * account table itself) or "column>parent" (the account of the parent row the column points at).
 * A column default that starts with "=" is filled by the server: =uuid, =now, =serial (the account's
 * next number), =jwt.account_id, =jwt.user_id, =account.<column>.
 */
@Serializable
class Table(
    val columns: Map<String, JsonElement>,
    val key: List<String> = listOf("id"),
    val scope: String = "account_id",
)

/** The signed-in user a request acts for, from the claims of its access token. */
class Caller(val claims: JsonObject) {
    private val app = claims["app_metadata"] as? JsonObject
    val accountId: String = app?.text("account_id") ?: throw restError(401, "42501", "permission denied: no account")
    val userId: String = app?.text("user_id") ?: throw restError(401, "42501", "permission denied: no user")
}

enum class ChangeType { INSERT, UPDATE, DELETE }

class Change(val table: String, val type: ChangeType, val accountId: String, val record: JsonObject?, val oldRecord: JsonObject?)

class Store(private val file: Path, seed: Path, schemaFile: Path) {
    val schema: Map<String, Table> = json.decodeFromString(Files.readString(schemaFile))
    private var saved = Files.readString(if (Files.exists(file)) file else seed)
    var data: Data = json.decodeFromString(saved)
        private set
    var onChange: (Change) -> Unit = {}
    private val pending = mutableListOf<Change>()

    fun <T> read(block: () -> T): T = synchronized(this) { block() }

    /**
     * Runs [block] under the store's lock, then saves the file and hands on the changes it made; if
     * [block] fails, none of its changes stay, as a failed statement leaves a database unchanged.
     */
    fun <T> write(block: () -> T): T = synchronized(this) {
        try {
            block().also {
                save()
                pending.forEach(onChange)
            }
        } catch (e: Exception) {
            data = json.decodeFromString(saved)
            throw e
        } finally {
            pending.clear()
        }
    }

    private fun save() {
        Files.createDirectories(file.toAbsolutePath().parent)
        val temp = file.resolveSibling("${file.fileName}.tmp")
        saved = json.encodeToString(Data.serializer(), data)
        Files.writeString(temp, saved)
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun table(name: String): Table =
        schema[name] ?: throw restError(404, "42P01", "relation \"public.$name\" does not exist")

    fun rows(name: String): MutableList<JsonObject> = data.tables.getOrPut(name) { mutableListOf() }

    /** The account a row belongs to, following "column>parent" scopes up to an account column. */
    fun accountOf(name: String, row: JsonObject): String? {
        val scope = table(name).scope
        if (!scope.contains('>')) return row.text(scope)
        val (column, parent) = scope.split('>')
        val parentId = row.text(column) ?: return null
        return rows(parent).firstOrNull { it.text("id") == parentId }?.let { accountOf(parent, it) }
    }

    /** Row-level security: the rows of [name] that belong to the caller's account. */
    fun visible(caller: Caller, name: String): List<JsonObject> {
        table(name)
        return rows(name).filter { accountOf(name, it) == caller.accountId }
    }

    fun accountRow(accountId: String): JsonObject? = rows("account").firstOrNull { it.text("id") == accountId }

    /** Inserts [given], or on a key conflict merges it into the row there ([merge]) or skips it. */
    fun insert(caller: Caller, name: String, given: JsonObject, conflict: List<String>? = null, merge: Boolean? = null): JsonObject? {
        val table = table(name)
        checkColumns(name, table, given)
        val row = buildJsonObject {
            table.columns.forEach { (column, default) ->
                val value = given[column]
                put(column, if (value == null || isSerial(default)) fill(caller, name, column, default) else value)
            }
            if ("modified_at" in table.columns) put("modified_at", JsonPrimitive(now()))
            if ("modified_by_user_id" in table.columns) put("modified_by_user_id", JsonPrimitive(caller.userId))
        }
        table.columns.filterValues { it.text() == "=jwt.account_id" }.keys.forEach {
            if (row.text(it) != caller.accountId) throw rlsError(name)
        }
        if (accountOf(name, row) != caller.accountId) throw rlsError(name)
        val keyColumns = conflict ?: table.key
        val existing = rows(name).firstOrNull { old -> keyColumns.all { old[it] == row[it] } }
        if (existing != null) {
            if (merge == null) {
                throw restError(409, "23505", "duplicate key value violates unique constraint \"${name}_pkey\"")
            }
            if (accountOf(name, existing) != caller.accountId) throw rlsError(name)
            return if (merge) update(caller, name, existing, given) else null
        }
        rows(name) += row
        pending += Change(name, ChangeType.INSERT, caller.accountId, row, null)
        return row
    }

    fun update(caller: Caller, name: String, old: JsonObject, patch: JsonObject): JsonObject {
        val table = table(name)
        checkColumns(name, table, patch)
        val row = JsonObject(
            old + patch.filterKeys { !isSerial(table.columns[it]) } +
                listOfNotNull(
                    ("modified_at" to JsonPrimitive(now())).takeIf { "modified_at" in table.columns },
                    ("modified_by_user_id" to JsonPrimitive(caller.userId)).takeIf { "modified_by_user_id" in table.columns },
                ),
        )
        if (accountOf(name, row) != caller.accountId) throw rlsError(name)
        val list = rows(name)
        list[list.indexOf(old)] = row
        pending += Change(name, ChangeType.UPDATE, caller.accountId, row, old)
        return row
    }

    fun delete(caller: Caller, name: String, old: JsonObject) {
        rows(name).remove(old)
        pending += Change(name, ChangeType.DELETE, caller.accountId, null, old)
    }

    private fun checkColumns(name: String, table: Table, row: JsonObject) {
        row.keys.firstOrNull { it !in table.columns }?.let {
            throw restError(400, "PGRST204", "Could not find the '$it' column of '$name' in the schema cache")
        }
    }

    private fun rlsError(name: String) =
        restError(403, "42501", "new row violates row-level security policy for table \"$name\"")

    private fun isSerial(default: JsonElement?) = default.text() == "=serial"

    private fun JsonElement?.text() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun fill(caller: Caller, name: String, column: String, default: JsonElement): JsonElement {
        val expression = default.text()?.takeIf { it.startsWith("=") } ?: return default
        return when {
            expression == "=uuid" -> JsonPrimitive(newId())
            expression == "=now" -> JsonPrimitive(now())
            expression == "=jwt.account_id" -> JsonPrimitive(caller.accountId)
            expression == "=jwt.user_id" -> JsonPrimitive(caller.userId)
            expression == "=serial" -> JsonPrimitive(
                1 + (visible(caller, name).maxOfOrNull { it[column]?.jsonPrimitive?.intOrNull ?: 0 } ?: 0),
            )
            expression.startsWith("=account.") ->
                accountRow(caller.accountId)?.get(expression.removePrefix("=account.")) ?: JsonNull
            else -> error("Unknown column default $expression in table $name")
        }
    }
}
