/*
 * Rebuilds the search arguments with new query text, leaving the other fields unchanged.
 */
package com.dortano.compose.screens.ticketsearch

import com.dortano.core.model.TicketSearchArguments

internal suspend fun transformArguments(
    text: String,
    arguments: TicketSearchArguments,
) = arguments.copy(
    text = text,
)
