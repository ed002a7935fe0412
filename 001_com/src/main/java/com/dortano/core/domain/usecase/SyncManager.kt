/*
 * Posts a ticket to the backend's leads-submit-ticket function and turns the outcome into a Lead
 * error, or null on success. Thrown REST and transport errors return early, and otherwise the
 * reply's code picks the result.
 */
package com.dortano.core.domain.usecase

import com.dortano.core.data.payloadJson
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.leads.Lead
import com.dortano.core.network.leads.LeadsSubmitTicket
import com.dortano.core.network.model.SubmitLeadsTicketResponse
import dev.zacsweers.metro.Inject
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.functions
import io.ktor.client.statement.bodyAsText

/** Submits tickets to LeadsOnline through the backend's function, with the account's credentials. */
@Inject
class SyncManager(private val client: SupabaseClient) {
    /** Submits the ticket; null when it went through, else why it did not. */
    suspend fun fetchLeads(ticketId: TicketId, userId: UserId): Lead? {
        val reply = try {
            val response = client.functions.invoke("leads-submit-ticket", LeadsSubmitTicket(ticketId))
            // Only RestException and HttpRequestException are caught, so any other exception from
            // the call or from decoding the body reaches the caller.
            payloadJson.decodeFromString(SubmitLeadsTicketResponse.serializer(), response.bodyAsText())
        } catch (e: RestException) {
            return Lead.GenericError(e.error)
        } catch (e: HttpRequestException) {
            return Lead.NetworkError
        }
        // The status code is read from the decoded reply body. For example, 409 gives
        // AlreadySubmitted, while 500 falls through to GenericError with the reply's message.
        return when (reply.code) {
            200 -> null
            401 -> Lead.AuthenticationError
            409 -> Lead.AlreadySubmitted
            else -> Lead.GenericError(reply.message)
        }
    }
}
