/*
 * Turns a preferences flow into a PIN-length flow by wrapping each downstream collector in
 * PinLengthCollector and collecting the source.
 */
package com.dortano.compose.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PinLengthFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(PinLengthCollector(collector))
    }
}
