// Stand-in for the backend's edge functions (/functions/v1/<name>): creating a user of the caller's
// account, and the LeadsOnline ticket submission and do-not-buy check, decided from the request and
// the account's data (its LeadsOnline credentials, its customers, the tickets already submitted).
package stubs.backend

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

private fun functionError(status: Int, message: String) =
    ApiException(status, buildJsonObject { put("error", JsonPrimitive(message)) })

suspend fun Backend.function(call: ApplicationCall, name: String): Reply {
    val caller = caller(call)
    val body = call.receiveText().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) as JsonObject } ?: JsonObject(emptyMap())
    val result = when (name) {
        "create-user" -> createUser(caller, body)
        "leads-submit-ticket" -> submitLeadsTicket(caller, body)
        "leads-check-do-not-buy" -> checkDoNotBuy(caller, body)
        else -> throw ApiException(404, buildJsonObject {
            put("code", JsonPrimitive("NOT_FOUND")); put("message", JsonPrimitive("Requested function was not found"))
        })
    }
    return Reply(200, result.toString())
}

private fun JsonObject.field(name: String): String =
    text(name)?.takeIf { it.isNotBlank() } ?: throw functionError(400, "$name is required")

/** Owners of the account and users with the ADMIN role may add users. */
private fun Backend.canManageUsers(caller: Caller): Boolean =
    store.accountRow(caller.accountId)?.text("owner") == caller.userId ||
        store.visible(caller, "user_role").any {
            it.text("user_id") == caller.userId && it.text("role_id") == "ADMIN" && it.text("deleted_at") == null
        }

/** `create-user` {email, password, name[, roles]} → {userId}: the sign-in, its `user` row and roles. */
private fun Backend.createUser(caller: Caller, body: JsonObject): JsonObject = store.write {
    if (!canManageUsers(caller)) throw functionError(403, "Only the account's owner or an admin can add users")
    val email = body.field("email").trim()
    val password = body.field("password")
    if (password.length < 6) throw functionError(422, "Password should be at least 6 characters.")
    if (store.data.authUsers.any { it.email.equals(email, ignoreCase = true) }) {
        throw functionError(422, "A user with this email address has already been registered")
    }
    val user = store.insert(
        caller, "user",
        buildJsonObject { put("email", JsonPrimitive(email)); put("name", JsonPrimitive(body.field("name"))) },
    )!!
    val userId = user.text("id")!!
    (body["roles"] as? JsonArray)?.forEach { role ->
        store.insert(caller, "user_role", buildJsonObject { put("user_id", JsonPrimitive(userId)); put("role_id", role) })
    }
    store.data.authUsers += AuthUser(newId(), email, password, userId, now())
    buildJsonObject { put("userId", JsonPrimitive(userId)) }
}

private fun Backend.hasLeadsCredentials(caller: Caller): Boolean =
    store.accountRow(caller.accountId)?.let { account ->
        listOf("leads_username", "leads_password", "leads_store_id").all { !account.text(it).isNullOrBlank() }
    } == true

private fun leadsReply(code: Int, message: String?) =
    buildJsonObject { put("code", JsonPrimitive(code)); put("message", JsonPrimitive(message)) }

/**
 * `leads-submit-ticket` {ticketId} → {code, message}: 200 submitted, 401 the account has no
 * LeadsOnline credentials, 404 no such ticket, 409 the ticket was submitted before.
 */
private fun Backend.submitLeadsTicket(caller: Caller, body: JsonObject): JsonObject = store.write {
    val ticketId = body.field("ticketId")
    when {
        !hasLeadsCredentials(caller) -> leadsReply(401, "Invalid credentials")
        store.visible(caller, "ticket").none { it.text("id") == ticketId } -> leadsReply(404, "Ticket not found")
        store.visible(caller, "leads_submission").any { it.text("ticket_id") == ticketId } -> leadsReply(409, "Duplicate ticket")
        else -> {
            store.insert(caller, "leads_submission", buildJsonObject { put("ticket_id", JsonPrimitive(ticketId)) })
            leadsReply(200, null)
        }
    }
}

/**
 * `leads-check-do-not-buy` {idNumber, name, dateOfBirth?} → {status, message}: "check_failed" when
 * the account has no LeadsOnline credentials, "not_found" when no customer of the account has that
 * licence number (and date of birth, when sent), "do_not_buy_found" when one of them is banned,
 * else "no_problems".
 */
private fun Backend.checkDoNotBuy(caller: Caller, body: JsonObject): JsonObject = store.read {
    val idNumber = body.field("idNumber").trim()
    val dateOfBirth = body.text("dateOfBirth")
    val customers = store.visible(caller, "customer").filter {
        it.text("license_number")?.trim().equals(idNumber, ignoreCase = true) && it.text("deleted_at") == null &&
            (dateOfBirth == null || it.text("date_of_birth") == null || it.text("date_of_birth") == dateOfBirth)
    }
    val (status, message) = when {
        !hasLeadsCredentials(caller) -> "check_failed" to "Invalid credentials"
        customers.isEmpty() -> "not_found" to null
        customers.any { it["banned"] == JsonPrimitive(true) } -> "do_not_buy_found" to "Do not buy from ${body.field("name")}"
        else -> "no_problems" to null
    }
    buildJsonObject { put("status", JsonPrimitive(status)); put("message", message?.let(::JsonPrimitive) ?: JsonNull) }
}
