/*
 * Forwards the value stored under CommodityState.preferenceValueKey() from each preferences
 * snapshot, emitting null when that key is absent.
 */
package com.dortano.compose.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceValueCollector2(private val downstream: FlowCollector<Int?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[CommodityState.preferenceValueKey()])
    }
}
