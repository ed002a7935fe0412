package com.dortano.compose.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Extracts a single key's value from each Preferences emission and forwards it downstream. */
internal class PreferenceValueCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits null, so every upstream emission still reaches downstream.
        downstream.emit(value[CommodityState.preferenceKey()])
    }
}
