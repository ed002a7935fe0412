package com.dortano.compose.features

/**
 * Single source of truth for extracting a Realtime table name from a
 * Supabase Realtime exception message.
 *
 * This keeps the "Unable to subscribe to changes" detection
 * AND the "table: <name>" regex in one place.
 */
private val TABLE_REGEX = Regex("""table: (\w+)""")

/**
 * Tries to pull the table name out of a realtime exception message.
 *
 * Returns the table name if found, or the placeholder `"unknown"`
 * if the message context matches but the table can't be parsed.
 * Returns null if the message doesn't match our expected pattern.
 */
fun extractTableName(message: String): String? {
    // Messages without this phrase yield null, so other errors are not treated as refusals.
    if (!message.contains("Unable to subscribe to changes")) return null
    // \w+ stops at the first non-word character: "table: ticket_items, ..." gives "ticket_items".
    return TABLE_REGEX.find(message)?.groupValues?.get(1) ?: "unknown"
}
