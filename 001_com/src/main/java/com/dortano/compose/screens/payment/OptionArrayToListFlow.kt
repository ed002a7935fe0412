package com.dortano.compose.screens.payment

import kotlinx.coroutines.flow.FlowCollector

// Turns the combined per-station options into a single list emission.
class OptionArrayToListFlow {
    /**
     * Emits once per call; an empty array still emits an empty list.
     */
    suspend fun create(collector: FlowCollector<List<TillOption>>, options: Array<TillOption>) {
        collector.emit(options.toList())
    }
}
