/*
 * The orders a ticket search can list tickets in: by date or by total.
 */
package com.dortano.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class TicketSort {
    DATE_NEWEST,
    DATE_OLDEST,
    TOTAL_HIGHEST,
    TOTAL_LOWEST,
}
