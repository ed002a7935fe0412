/*
 * Reports one till station as selected, first checking that it is available when asked to.
 */
package com.dortano.compose.screens.payment

import com.dortano.core.model.till.TillStationId
import kotlin.uuid.Uuid

internal class TillAvailabilityCheck internal constructor(
    private val checkFirst: Boolean,
    private val isAvailable: suspend (TillStationId) -> Boolean,
    private val stationId: Uuid,
    private val onSelected: (TillStationId) -> Unit,
) {
    public suspend operator fun invoke() {
        // When checkFirst is false, isAvailable is never called; when it is true, an unavailable
        // station returns silently and onSelected is not called.
        if (checkFirst) {
            val available = isAvailable(TillStationId(stationId))
            if (!available) {
                return
            }
        }
        onSelected(TillStationId(stationId))
    }
}
