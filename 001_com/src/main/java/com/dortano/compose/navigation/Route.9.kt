package com.dortano.compose.navigation

import androidx.navigation3.runtime.NavKey
import com.dortano.core.model.PackageId
import com.dortano.core.model.TicketId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
sealed class Route : NavKey {
    /** Package selection. */
    @Serializable
    data object PackageSelect : Route()

    /** Payment for a ticket. */
    @Serializable
    data class Payment(
        val ticketId: TicketId,
        /** user already acknowledged the expired-license warning */
        val expiredLicenseAcknowledged: Boolean = false,
    ) : Route()

    /** Pending changes list. */
    @Serializable
    data object PendingChanges : Route()

    /** Package editor. */
    @Serializable
    data class PackageEdit(val packageId: PackageId) : Route()

}
