package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import kotlinx.serialization.Serializable

@Serializable
sealed class Route : NavKey {
    // Ticket Management
    @Serializable
    data object TicketSearch : Route()

    @Serializable
    data object TicketList : Route()

    /**
     * Keys compare by ticketId, so equal ids give equal routes.
     */
    @Serializable
    data class Ticket(val ticketId: TicketId) : Route()

    // Till Management
    @Serializable
    data object TillSessions : Route()

    @Serializable
    data object TillStations : Route()

    // User Management
    @Serializable
    data object UserList : Route()

    @Serializable
    data class UserSettings(val userId: UserId?) : Route()
}
