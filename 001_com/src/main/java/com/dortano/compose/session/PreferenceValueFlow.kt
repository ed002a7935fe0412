/*
 * Adapts a preferences flow into a nullable Int flow; each collect call collects the source
 * through a fresh PreferenceValueCollector2 wrapping the caller's collector.
 */
package com.dortano.compose.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferenceValueFlow(private val source: Flow<Preferences>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect(PreferenceValueCollector2(collector))
    }
}
