// Stand-in for Supabase Storage (/storage/v1/object): uploads, downloads and deletes of files kept in
// a folder, one sub-folder per account so that each account sees only its own objects.
package stubs.backend

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private fun storageError(status: Int, error: String, message: String) = ApiException(
    status, buildJsonObject { put("statusCode", status.toString()); put("error", error); put("message", message) },
)

private fun Backend.objectPath(caller: Caller, bucket: String, path: String): Path {
    val root = storageDir.resolve(caller.accountId).toAbsolutePath().normalize()
    val file = root.resolve(bucket).resolve(path).normalize()
    if (!file.startsWith(root.resolve(bucket)) || path.isBlank()) throw storageError(400, "InvalidKey", "Invalid key: $path")
    return file
}

/** POST uploads (refused if the object exists, unless `x-upsert: true`); PUT replaces. */
suspend fun Backend.upload(call: ApplicationCall, bucket: String, path: String, replace: Boolean): Reply {
    val file = objectPath(caller(call), bucket, path)
    val upsert = replace || call.request.headers["x-upsert"] == "true"
    if (Files.exists(file) && !upsert) throw storageError(409, "Duplicate", "The resource already exists")
    Files.createDirectories(file.parent)
    Files.write(file, call.receive<ByteArray>())
    return Reply(200, buildJsonObject { put("Id", newId()); put("Key", "$bucket/$path") }.toString())
}

fun Backend.download(call: ApplicationCall, bucket: String, path: String): Reply {
    val file = objectPath(caller(call), bucket, path)
    if (!Files.isRegularFile(file)) throw storageError(404, "not_found", "Object not found")
    return Reply(200, bytes = Files.readAllBytes(file), type = Files.probeContentType(file) ?: "application/octet-stream")
}

/** DELETE /object/<bucket> {prefixes:[paths]}: removes those objects, answering the ones that were there. */
suspend fun Backend.deleteObjects(call: ApplicationCall, bucket: String): Reply {
    val caller = caller(call)
    val paths = (Json.parseToJsonElement(call.receiveText()) as JsonObject)["prefixes"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
    val removed = paths.filter { Files.deleteIfExists(objectPath(caller, bucket, it)) }
    return Reply(200, JsonArray(removed.map { buildJsonObject { put("name", it); put("bucket_id", bucket) } }).toString())
}
