// Stand-in for Supabase's PostgREST (/rest/v1): reads, inserts, upserts, updates and deletes on the
// store's tables, each limited to the caller's account, answered in PostgREST's shapes and headers.
package stubs.backend

import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns", "apikey")

private fun ApplicationCall.prefer(name: String): String? = request.headers.getAll("Prefer").orEmpty()
    .flatMap { it.split(',') }.map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

/** Top-level filters, and the filters on embedded tables keyed by the embed's alias. */
private fun filters(params: Parameters): Pair<List<Condition>, Map<String, List<Condition>>> {
    val top = mutableListOf<Condition>()
    val embedded = mutableMapOf<String, MutableList<Condition>>()
    params.entries().filter { it.key !in reserved }.forEach { (key, values) ->
        values.forEach { value ->
            val negated = key.startsWith("not.")
            val name = key.removePrefix("not.")
            val embed = name.substringBeforeLast('.', "")
            val column = name.substringAfterLast('.')
            if (column in setOf("order", "limit", "offset")) return@forEach
            val condition = when (column) {
                "or", "and" -> parseGroup(column, value)
                else -> parseFilter(column, value)
            }
            val final: Condition = if (negated) { row -> !condition(row) } else condition
            if (embed.isEmpty()) top += final else embedded.getOrPut(embed) { mutableListOf() } += final
        }
    }
    return top to embedded
}

/** A row as `select=` asks for it, with its embedded tables (children by `<table>_id`, or the parent it points at). */
fun Backend.project(caller: Caller, name: String, row: JsonObject, selection: Selection, embedFilters: Map<String, List<Condition>> = emptyMap()): JsonObject {
    val table = store.table(name)
    return buildJsonObject {
        if (selection.star) row.forEach { (key, value) -> put(key, value) }
        selection.columns.forEach { (alias, column) ->
            if (column !in table.columns) throw restError(400, "42703", "column $name.$column does not exist")
            put(alias, row[column] ?: JsonNull)
        }
        selection.embeds.forEach { embed ->
            val child = store.table(embed.table)
            val conditions = embedFilters[embed.alias].orEmpty()
            // Relationships come from the <table>_id column naming here, while PostgREST follows
            // the foreign keys declared in the schema. Nested embeds also get no filters, so one
            // such as a.b.column is ignored, where PostgREST applies it at that depth.
            when {
                "${name}_id" in child.columns -> put(
                    embed.alias,
                    JsonArray(
                        store.visible(caller, embed.table)
                            .filter { it.text("${name}_id") == row.text("id") && conditions.all { test -> test(it) } }
                            .map { project(caller, embed.table, it, embed.selection) },
                    ),
                )
                "${embed.table}_id" in table.columns -> put(
                    embed.alias,
                    store.visible(caller, embed.table).firstOrNull { it.text("id") == row.text("${embed.table}_id") }
                        ?.let { project(caller, embed.table, it, embed.selection) } ?: JsonNull,
                )
                else -> throw restError(
                    400, "PGRST200", "Could not find a relationship between '$name' and '${embed.table}' in the schema cache",
                )
            }
        }
    }
}

/** The caller's rows of [name] that the request's filters pick, in the requested order. */
private fun Backend.matching(caller: Caller, name: String, params: Parameters): List<JsonObject> {
    val (conditions, _) = filters(params)
    val rows = store.visible(caller, name).filter { row -> conditions.all { it(row) } }
    return params["order"]?.let { rows.sortedWith(orderComparator(it)) } ?: rows
}

/** Answers with rows as the request's `select=`, `Accept` and `Prefer: count=` ask. */
private fun Backend.answer(call: ApplicationCall, caller: Caller, name: String, rows: List<JsonObject>, status: Int, offset: Int = 0, total: Int? = null): Reply {
    val params = call.request.queryParameters
    val (_, embedFilters) = filters(params)
    val selection = parseSelect(params["select"])
    val projected = rows.map { project(caller, name, it, selection, embedFilters) }
    val headers = mutableMapOf<String, String>()
    val range = if (projected.isEmpty()) "*" else "$offset-${offset + projected.size - 1}"
    // Any Prefer count value gives the exact total here, while PostgREST may give an estimate for
    // count=planned or count=estimated.
    headers["Content-Range"] = "$range/${if (call.prefer("count") != null) total ?: projected.size else "*"}"
    if (call.request.headers["Accept"]?.contains("application/vnd.pgrst.object+json") == true) {
        if (projected.size != 1) {
            throw restError(406, "PGRST116", "JSON object requested, multiple (or no) rows returned", "The result contains ${projected.size} rows")
        }
        return Reply(status, projected.single().toString(), headers = headers)
    }
    return Reply(status, JsonArray(projected).toString(), headers = headers)
}

suspend fun Backend.restRead(call: ApplicationCall, name: String): Reply {
    val caller = caller(call)
    val params = call.request.queryParameters
    val rows = store.read { matching(caller, name, params) }
    val range = call.request.headers["Range"]?.substringAfter('=')?.split('-')
    val offset = params["offset"]?.toInt() ?: range?.getOrNull(0)?.toIntOrNull() ?: 0
    val limit = params["limit"]?.toInt() ?: range?.getOrNull(1)?.toIntOrNull()?.let { it - offset + 1 }
    val page = rows.drop(offset).let { if (limit != null) it.take(limit) else it }
    return store.read { answer(call, caller, name, page, 200, offset, rows.size) }
}

suspend fun Backend.restInsert(call: ApplicationCall, name: String): Reply {
    val caller = caller(call)
    val body = Json.parseToJsonElement(call.receiveText())
    val columns = call.request.queryParameters["columns"]?.split(',')?.map { it.trim('"') }
    val given = (if (body is JsonArray) body.map { it as JsonObject } else listOf(body as JsonObject))
        .map { row -> if (columns == null) row else JsonObject(row.filterKeys { it in columns }) }
    val merge = when (call.prefer("resolution")) {
        "merge-duplicates" -> true
        "ignore-duplicates" -> false
        else -> null
    }
    val conflict = call.request.queryParameters["on_conflict"]?.split(',')
    val saved = store.write { given.mapNotNull { store.insert(caller, name, it, conflict, merge) } }
    return representation(call, caller, name, saved, 201)
}

suspend fun Backend.restUpdate(call: ApplicationCall, name: String): Reply {
    val caller = caller(call)
    val patch = Json.parseToJsonElement(call.receiveText()) as JsonObject
    val saved = store.write {
        matching(caller, name, call.request.queryParameters).map { store.update(caller, name, it, patch) }
    }
    return representation(call, caller, name, saved, 200)
}

suspend fun Backend.restDelete(call: ApplicationCall, name: String): Reply {
    val caller = caller(call)
    val removed = store.write {
        matching(caller, name, call.request.queryParameters).onEach { store.delete(caller, name, it) }
    }
    return representation(call, caller, name, removed, 200)
}

private fun Backend.representation(call: ApplicationCall, caller: Caller, name: String, rows: List<JsonObject>, status: Int): Reply =
    if (call.prefer("return") == "representation") {
        store.read { answer(call, caller, name, rows, status) }
    } else {
        Reply(if (status == 201) 201 else 204, null)
    }

/** `POST /rest/v1/rpc/<name>`: the database functions the program calls, see Rpc.kt. */
suspend fun Backend.rpc(call: ApplicationCall, function: String): Reply {
    val caller = caller(call)
    val params = call.receiveText().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) as JsonObject } ?: JsonObject(emptyMap())
    val result: JsonElement = when (function) {
        "save_price_list_item" -> savePriceListItem(caller, params)
        "reconcile_and_reopen_till_session" -> reconcileAndReopen(caller, params)
        else -> throw restError(404, "PGRST202", "Could not find the function public.$function in the schema cache")
    }
    return Reply(200, result.toString())
}
