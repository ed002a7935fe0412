/*
 * Runs the do-not-buy check for a customer through the backend's leads-check-do-not-buy function
 * and maps the reply's status string to a LeadsLookupResult. Missing inputs return LookupError
 * before any call is made, and thrown REST or transport errors become CheckFailed.
 */
package com.dortano.core.leads.lookup

import com.dortano.core.data.payloadJson
import com.dortano.core.model.Customer
import com.dortano.core.network.leads.CheckDoNotBuyPayload
import dev.zacsweers.metro.Inject
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.functions
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.Serializable

/** The LeadsOnline do-not-buy check, run by the backend's function with the account's credentials. */
@Inject
class LeadsLookup(private val client: SupabaseClient) {
    suspend fun checkDoNotBuy(customer: Customer): LeadsLookupResult {
        val idNumber = customer.licenseNumber?.takeIf { it.isNotBlank() } ?: return LeadsLookupResult.LookupError
        // Customer.name is null only when there is no usable person name and no company name, so
        // that case also gives LookupError.
        val name = customer.name ?: return LeadsLookupResult.LookupError
        val reply = try {
            val response = client.functions.invoke("leads-check-do-not-buy", CheckDoNotBuyPayload(idNumber, name, customer.dateOfBirth))
            payloadJson.decodeFromString(DoNotBuyReply.serializer(), response.bodyAsText())
        } catch (e: RestException) {
            return LeadsLookupResult.CheckFailed(e.error)
        } catch (e: HttpRequestException) {
            return LeadsLookupResult.CheckFailed(e.message)
        }
        // Statuses must match exactly. Any other string becomes CheckFailed with the reply's
        // message.
        return when (reply.status) {
            "no_problems" -> LeadsLookupResult.NoProblems
            "not_found" -> LeadsLookupResult.NotFound
            "do_not_buy_found" -> LeadsLookupResult.DoNotBuyFound(reply.message)
            else -> LeadsLookupResult.CheckFailed(reply.message)
        }
    }
}

/**
 * message defaults to null, so a reply that holds only status still decodes.
 */
@Serializable
private class DoNotBuyReply(val status: String, val message: String? = null)
