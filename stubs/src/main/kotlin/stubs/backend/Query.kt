// Stand-in for PostgREST's query language (and the filters of Realtime's postgres_changes):
// `col=op.value` filters, `or=(...)`/`and=(...)` groups, `select=` lists with embeds, `order=`.
package stubs.backend

import java.math.BigDecimal
import kotlin.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

typealias Condition = (JsonObject) -> Boolean

/** Splits at the commas outside parentheses and double quotes. */
fun splitTopLevel(text: String): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    var quoted = false
    var start = 0
    text.forEachIndexed { index, char ->
        when {
            char == '"' -> quoted = !quoted
            quoted -> Unit
            char == '(' -> depth++
            char == ')' -> depth--
            char == ',' && depth == 0 -> { parts += text.substring(start, index); start = index + 1 }
        }
    }
    parts += text.substring(start)
    return parts.map { it.trim() }.filter { it.isNotEmpty() }
}

/** A filter on [column] written as PostgREST writes it after the `=`: `[not.]op.value`. */
fun parseFilter(column: String, expression: String): Condition {
    if (expression.startsWith("not.")) {
        val inner = parseFilter(column, expression.removePrefix("not."))
        return { !inner(it) }
    }
    val operator = expression.substringBefore('.')
    val value = expression.substringAfter('.', "")
    // Only the operators below are read, and PostgREST's others, such as cs, cd, ov, fts and
    // match, end in the PGRST100 error here.
    return when (operator) {
        "eq" -> { row -> compare(row[column], value) == 0 }
        "neq" -> { row -> compare(row[column], value).let { it != null && it != 0 } }
        "gt" -> { row -> (compare(row[column], value) ?: 0) > 0 }
        "gte" -> { row -> (compare(row[column], value) ?: -1) >= 0 }
        "lt" -> { row -> (compare(row[column], value) ?: 0) < 0 }
        "lte" -> { row -> (compare(row[column], value) ?: 1) <= 0 }
        "like", "ilike" -> {
            val pattern = likePattern(value, operator == "ilike")
            val test: Condition = { row -> (row[column] as? JsonPrimitive)?.contentOrNull?.let(pattern::matches) == true }
            test
        }
        "in" -> {
            val values = splitTopLevel(value.removePrefix("(").removeSuffix(")")).map { it.removeSurrounding("\"") }
            val test: Condition = { row -> values.any { compare(row[column], it) == 0 } }
            test
        }
        "is" -> { row ->
            val cell = row[column]
            when (value) {
                "null", "unknown" -> cell == null || cell is JsonNull
                else -> (cell as? JsonPrimitive)?.booleanOrNull == value.toBooleanStrictOrNull()
            }
        }
        "or", "and" -> parseGroup(operator, value)
        else -> throw restError(400, "PGRST100", "failed to parse filter ($operator.$value)")
    }
}

/** `or=(a.eq.1,and(b.gt.2,c.is.null))` and its `and` twin; [items] is the parenthesised list. */
fun parseGroup(operator: String, items: String): Condition {
    val conditions = splitTopLevel(items.removePrefix("(").removeSuffix(")")).map { item ->
        val negated = item.startsWith("not.")
        val body = item.removePrefix("not.")
        val condition = if (body.startsWith("or(") || body.startsWith("and(")) {
            parseGroup(body.substringBefore('('), body.substring(body.indexOf('(')))
        } else {
            parseFilter(body.substringBefore('.'), body.substringAfter('.'))
        }
        if (negated) { row: JsonObject -> !condition(row) } else condition
    }
    return if (operator == "or") { row -> conditions.any { it(row) } } else { row -> conditions.all { it(row) } }
}

private fun likePattern(pattern: String, ignoreCase: Boolean): Regex {
    // Every character except the wildcards is escaped, so a backslash matches itself, unlike
    // Postgres LIKE, where a backslash escapes a following % or _.
    val regex = pattern.map { char ->
        when (char) {
            '*', '%' -> ".*"
            '_' -> "."
            else -> Regex.escape(char.toString())
        }
    }.joinToString("")
    return if (ignoreCase) Regex(regex, RegexOption.IGNORE_CASE) else Regex(regex)
}

/** Compares a cell with a filter value as Postgres would for the cell's type; null when either is null. */
fun compare(cell: JsonElement?, value: String): Int? {
    val primitive = cell as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    val text = primitive.content
    text.toBigDecimalOrNull()?.let { number -> value.toBigDecimalOrNull()?.let { return number.compareTo(it) } }
    primitive.booleanOrNull?.let { flag -> value.toBooleanStrictOrNull()?.let { return flag.compareTo(it) } }
    val instants = runCatching { Instant.parse(text) to Instant.parse(value) }.getOrNull()
    if (instants != null) return instants.first.compareTo(instants.second)
    return text.compareTo(value)
}

/** Orders rows by `order=col.desc.nullsfirst,col2`; nulls come last ascending and first descending. */
fun orderComparator(order: String): Comparator<JsonObject> = splitTopLevel(order).map { term ->
    val parts = term.split('.')
    val column = parts[0]
    val descending = "desc" in parts
    val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else descending
    Comparator<JsonObject> { a, b ->
        val left = a[column]?.takeUnless { it is JsonNull }
        val right = b[column]?.takeUnless { it is JsonNull }
        when {
            left == null && right == null -> 0
            left == null -> if (nullsFirst) -1 else 1
            right == null -> if (nullsFirst) 1 else -1
            else -> (compare(left, (right as JsonPrimitive).content) ?: 0).let { if (descending) -it else it }
        }
    }
}.reduce { first, second -> first.then(second) }

/** A parsed `select=`: plain columns (alias to column), `*`, and embedded tables. */
class Selection(val star: Boolean, val columns: List<Pair<String, String>>, val embeds: List<Embed>)

class Embed(val alias: String, val table: String, val selection: Selection)

fun parseSelect(select: String?): Selection {
    if (select == null) return Selection(true, emptyList(), emptyList())
    var star = false
    val columns = mutableListOf<Pair<String, String>>()
    val embeds = mutableListOf<Embed>()
    splitTopLevel(select).forEach { item ->
        val colon = item.substringBefore('(').indexOf(':')
        val alias = if (colon > 0 && item[colon + 1] != ':') item.substring(0, colon) else null
        val body = if (alias != null) item.substring(colon + 1) else item
        // A ::type cast on a plain column is cut off below, so the value comes back uncast, unlike
        // in PostgREST.
        when {
            body == "*" -> star = true
            body.contains('(') -> {
                // The text after ! is dropped, so an embed hint does not choose the foreign key
                // here as it does in PostgREST.
                val table = body.substringBefore('(').substringBefore('!')
                embeds += Embed(alias ?: table, table, parseSelect(body.substringAfter('(').removeSuffix(")")))
            }
            else -> body.substringBefore("::").let { columns += (alias ?: it) to it }
        }
    }
    return Selection(star, columns, embeds)
}
