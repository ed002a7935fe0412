/*
 * Maps each preferences snapshot to its stored PIN length and forwards that Int to the wrapped
 * collector.
 */
package com.dortano.compose.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PinLengthCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing stored length falls back to 4
        downstream.emit(value[CommodityState.pinLengthKey()] ?: 4)
    }
}
