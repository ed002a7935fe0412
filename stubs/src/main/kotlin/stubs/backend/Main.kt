// Stand-in for the program's Supabase backend: one local server (auth, REST, RPC, storage, functions,
// realtime) on 127.0.0.1. Usage: MainKt [port] [data folder]; BACKEND_PORT (54321), BACKEND_DATA
// (stubs/backend/data), BACKEND_SEED (stubs/backend/seed.json) and BACKEND_SCHEMA
// (stubs/backend/schema.json) set the same. The data folder keeps data.json and the stored files.
package stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import java.nio.file.Path
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Reply(
    val status: Int,
    val body: String? = null,
    val type: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
    val bytes: ByteArray? = null,
)

class Backend(val store: Store, val storageDir: Path, val url: String) {
    val tokens = Tokens(store.data.jwtSecret)
    val realtime = RealtimeHub(this)

    /** The key every request must carry (`apikey`): a token of the "anon" role signed with the secret. */
    val anonKey: String = tokens.sign(
        buildJsonObject { put("iss", "supabase"); put("ref", "local"); put("role", "anon"); put("iat", 1767225600); put("exp", 4102444800) },
    )

    init {
        store.onChange = realtime::publish
    }

    fun hasApiKey(call: ApplicationCall): Boolean =
        tokens.verify(call.request.headers["apikey"] ?: call.request.queryParameters["apikey"]) != null

    /** The signed-in user of a request: its bearer token must be valid and of the "authenticated" role. */
    fun caller(call: ApplicationCall): Caller {
        val claims = tokens.verify(bearer(call)) ?: throw restError(401, "PGRST301", "JWT expired or invalid")
        // PostgREST runs a request whose token has the anon role under that role's grants, but
        // here only a token of the authenticated role passes, so every route that goes through
        // this check needs a signed-in user.
        if (claims.text("role") != "authenticated") throw restError(401, "42501", "permission denied: sign in first")
        return Caller(claims)
    }
}

fun bearer(call: ApplicationCall): String? = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()

/** Answers with [block]'s reply; [keyed] routes need the `apikey`, storage downloads only the bearer token (as the gateway's). */
private suspend fun ApplicationCall.handle(backend: Backend, keyed: Boolean = true, block: suspend () -> Reply) {
    val reply = try {
        if (keyed && !backend.hasApiKey(this)) Reply(401, """{"message":"Invalid API key"}""") else block()
    } catch (e: ApiException) {
        Reply(e.status, e.body.toString())
    } catch (e: IllegalArgumentException) {
        Reply(400, restError(400, "PGRST102", e.message ?: "Invalid request").body.toString())
    }
    reply.headers.forEach { (name, value) -> response.header(name, value) }
    val status = HttpStatusCode.fromValue(reply.status)
    when {
        reply.bytes != null -> respondBytes(reply.bytes, ContentType.parse(reply.type), status)
        reply.body != null -> respondText(reply.body, ContentType.parse(reply.type), status)
        else -> respond(status)
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: System.getenv("BACKEND_PORT")?.toInt() ?: 54321
    val folder = Path.of(args.getOrNull(1) ?: System.getenv("BACKEND_DATA") ?: "stubs/backend/data")
    val store = Store(
        folder.resolve("data.json"),
        Path.of(System.getenv("BACKEND_SEED") ?: "stubs/backend/seed.json"),
        Path.of(System.getenv("BACKEND_SCHEMA") ?: "stubs/backend/schema.json"),
    )
    val backend = Backend(store, folder.resolve("storage"), "http://127.0.0.1:$port")
    println("Backend stand-in on ${backend.url}, data in ${folder.toAbsolutePath()}")
    println("anon key: ${backend.anonKey}")
    embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            post("/auth/v1/token") { call.handle(backend) { backend.token(call) } }
            post("/auth/v1/logout") { call.handle(backend) { backend.logout(call) } }
            post("/auth/v1/recover") { call.handle(backend) { backend.recover(call) } }
            get("/auth/v1/user") { call.handle(backend) { backend.currentUser(call) } }
            get("/rest/v1/{table}") { call.handle(backend) { backend.restRead(call, call.parameters["table"]!!) } }
            post("/rest/v1/{table}") { call.handle(backend) { backend.restInsert(call, call.parameters["table"]!!) } }
            patch("/rest/v1/{table}") { call.handle(backend) { backend.restUpdate(call, call.parameters["table"]!!) } }
            delete("/rest/v1/{table}") { call.handle(backend) { backend.restDelete(call, call.parameters["table"]!!) } }
            post("/rest/v1/rpc/{function}") { call.handle(backend) { backend.rpc(call, call.parameters["function"]!!) } }
            post("/functions/v1/{function}") { call.handle(backend) { backend.function(call, call.parameters["function"]!!) } }
            post("/storage/v1/object/{bucket}/{path...}") {
                call.handle(backend) { backend.upload(call, call.parameters["bucket"]!!, call.objectPath(), replace = false) }
            }
            put("/storage/v1/object/{bucket}/{path...}") {
                call.handle(backend) { backend.upload(call, call.parameters["bucket"]!!, call.objectPath(), replace = true) }
            }
            get("/storage/v1/object/authenticated/{bucket}/{path...}") {
                call.handle(backend, keyed = false) { backend.download(call, call.parameters["bucket"]!!, call.objectPath()) }
            }
            delete("/storage/v1/object/{bucket}") { call.handle(backend) { backend.deleteObjects(call, call.parameters["bucket"]!!) } }
            webSocket("/realtime/v1/websocket") {
                if (!backend.hasApiKey(call)) return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Invalid API key"))
                backend.realtime.serve(this, call.request.queryParameters["vsn"])
            }
        }
    }.start(wait = true)
}

private fun ApplicationCall.objectPath(): String = parameters.getAll("path").orEmpty().joinToString("/")
