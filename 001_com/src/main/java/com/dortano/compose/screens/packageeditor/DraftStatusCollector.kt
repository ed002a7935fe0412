/*
 * Turns each value of a package flow into a Boolean that is true only for a package whose status
 * is DRAFT.
 */
package com.dortano.compose.screens.packageeditor

import com.dortano.core.model.PackageStatus
import com.dortano.core.model.ShipmentPackage
import kotlinx.coroutines.flow.FlowCollector

internal class DraftStatusCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null package gives null == DRAFT, so it emits false.
        downstream.emit((value as ShipmentPackage?)?.status == PackageStatus.DRAFT)
    }
}
