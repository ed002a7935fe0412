/*
 * Pairs an optional location with the search arguments so that one combined flow can carry both.
 */
package com.dortano.compose.screens.ticketsearch

import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketSearchArguments

internal suspend fun transformLocation(
    location: LocationId?,
    arguments: TicketSearchArguments,
) =
    location to arguments
