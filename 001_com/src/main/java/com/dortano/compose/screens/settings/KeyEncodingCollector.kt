package com.dortano.compose.screens.settings

import com.dortano.core.model.CameraId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

/** Replaces each [CameraId] key with its JSON encoding; a null key stays null. */
class KeyEncodingCollector(
    private val downstream: FlowCollector<Map<String?, String>>,
) : FlowCollector<Map<CameraId?, String>> {
    override suspend fun emit(value: Map<CameraId?, String>) {
        // Keeps the upstream map's iteration order.
        val mapped = LinkedHashMap<String?, String>(value.size)
        for ((id, raw) in value) {
            // Ids that encode to the same string collapse into one key, and the later entry wins.
            mapped[id?.let { Json.encodeToString(CameraId.serializer(), it) }] = raw
        }
        downstream.emit(mapped)
    }
}
