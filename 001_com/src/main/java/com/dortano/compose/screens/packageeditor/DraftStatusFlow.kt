/*
 * Presents optional packages as a cold flow of draft flags, where every collect starts a fresh
 * upstream collection through DraftStatusCollector.
 */
package com.dortano.compose.screens.packageeditor

import com.dortano.core.model.ShipmentPackage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DraftStatusFlow(
    private val upstream: Flow<ShipmentPackage?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DraftStatusCollector(collector))
    }
}
