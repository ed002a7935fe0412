/*
 * Serializable wrapper whose only field is a single TicketId.
 */
package com.dortano.core.network.leads

import com.dortano.core.model.TicketId
import kotlinx.serialization.Serializable

@Serializable data class LeadsSubmitTicket(val ticketId: TicketId)
