package com.dortano.compose.session

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a typed [Preferences] flow to a String flow by extracting a single key's value. */
internal class PreferenceKeyFlow(
    private val source: Flow<Preferences>,
) : Flow<String?> {
    /**
     * Each upstream Preferences emission becomes one String emission; an absent key comes through
     * as null.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(PreferenceValueCollector(downstream = collector))
    }
}
