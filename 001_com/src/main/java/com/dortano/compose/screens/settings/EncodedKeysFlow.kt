package com.dortano.compose.screens.settings

import com.dortano.core.model.CameraId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that passes every upstream map through [KeyEncodingCollector] before
 * handing it to the collector.
 */
class EncodedKeysFlow(
    private val upstream: Flow<Map<CameraId?, String>>,
) : Flow<Map<String?, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String?, String>>) {
        // Each collection starts a new upstream collection, and maps are encoded one at a time as
        // upstream emits them.
        upstream.collect(KeyEncodingCollector(collector))
    }
}
