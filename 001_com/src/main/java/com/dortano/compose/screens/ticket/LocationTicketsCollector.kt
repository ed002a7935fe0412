package com.dortano.compose.screens.ticket

import com.dortano.core.data.QuickWordRepository
import com.dortano.core.model.LocationId
import com.dortano.core.model.QuickWord
import com.dortano.core.model.UserId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// Forwards the quick words of each emitted location to the collector.
internal class LocationTicketsCollector(
    private val repository: QuickWordRepository,
    private val userId: UserId,
) : suspend (FlowCollector<List<QuickWord>>, LocationId) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<List<QuickWord>>,
        locationId: LocationId,
    ) {
        // Suspends until the repository flow ends, so this call does not return while that flow
        // stays open.
        collector.emitAll(
            repository.observeQuickWords(userId, locationId.value),
        )
    }
}
