// Stand-in for the backend's database functions (PostgREST /rest/v1/rpc/<name>): saving a price-list
// item with its weight tiers, and closing a till session with a count and opening the next one, each
// as one write.
package stubs.backend

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

private fun JsonObject.with(vararg pairs: Pair<String, JsonElement>) = JsonObject(this + pairs)

private fun money(value: JsonElement?): BigDecimal = (value as? JsonPrimitive)?.content?.toBigDecimalOrNull()
    ?: if (value == null || value is JsonNull) BigDecimal.ZERO else throw restError(400, "22P02", "invalid money value: $value")

/** [amount] written the way [sample] is (a JSON number or a numeric string). */
private fun moneyLike(amount: BigDecimal, sample: JsonElement?): JsonPrimitive =
    if ((sample as? JsonPrimitive)?.isString == true) JsonPrimitive(amount.toPlainString()) else JsonPrimitive(amount)

private fun JsonObject.required(name: String): JsonElement =
    this[name] ?: throw restError(400, "PGRST202", "Missing parameter $name")

/**
 * `save_price_list_item(price_list_item, price_tiers)`: inserts or updates the item (by id) and
 * replaces its tiers; answers the item with its `price_tier` list.
 */
fun Backend.savePriceListItem(caller: Caller, params: JsonObject): JsonElement = store.write {
    val item = store.insert(caller, "price_list_item", params.required("price_list_item") as JsonObject, merge = true)!!
    val itemId = JsonPrimitive(item.text("id"))
    store.visible(caller, "price_tier").filter { it["price_list_item_id"] == itemId }
        .forEach { store.delete(caller, "price_tier", it) }
    (params.required("price_tiers") as JsonArray).forEach {
        store.insert(caller, "price_tier", (it as JsonObject).with("price_list_item_id" to itemId))
    }
    project(caller, "price_list_item", item, parseSelect("*,price_tier(*)"))
}

/**
 * `reconcile_and_reopen_till_session(p_session_id, p_denominations, p_total, p_counted_by, p_note)`:
 * records the closing count, closes the session with the counted total, the expected total
 * (opening float plus the session's movement amounts, outflows being negative) and the variance,
 * then opens the station's next session with the counted cash as its float; answers the new session.
 */
fun Backend.reconcileAndReopen(caller: Caller, params: JsonObject): JsonElement = store.write {
    val sessionId = params.required("p_session_id")
    val sessionName = (sessionId as? JsonPrimitive)?.content
    val total = params.required("p_total")
    val countedBy = params.required("p_counted_by")
    val session = store.visible(caller, "till_session").firstOrNull { it["id"] == sessionId }
        ?: throw restError(400, "P0002", "till session $sessionName not found")
    if (session.text("closed_at") != null) throw restError(400, "P0001", "till session $sessionName is already closed")
    val expected = store.visible(caller, "till_movement").filter { it["session_id"] == sessionId }
        .fold(money(session["opening_float"])) { sum, movement -> sum + money(movement["amount"]) }
    fun count(session: JsonElement, kind: String) = store.insert(
        caller, "till_count",
        buildJsonObject {
            put("session_id", session); put("kind", JsonPrimitive(kind)); put("denominations", params.required("p_denominations"))
            put("total", total); put("counted_by", countedBy)
        },
    )
    count(sessionId, "closing")
    store.update(
        caller, "till_session", session,
        buildJsonObject {
            put("closed_at", JsonPrimitive(now())); put("closed_by", countedBy); put("closing_actual", total)
            put("closing_expected", moneyLike(expected, total)); put("variance", moneyLike(money(total) - expected, total))
            put("note", params["p_note"] ?: JsonNull)
        },
    )
    val next = store.insert(
        caller, "till_session",
        buildJsonObject {
            put("station_id", session["station_id"]!!); put("user_id", session["user_id"] ?: JsonNull)
            put("opened_by", countedBy); put("opening_float", total)
        },
    )!!
    count(next["id"]!!, "opening")
    next
}
