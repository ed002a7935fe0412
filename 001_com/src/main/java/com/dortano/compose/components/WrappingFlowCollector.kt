/*
 * Wraps each emitted value in a VersionName for the downstream collector. A value that is not a
 * String makes the cast throw ClassCastException.
 */
package com.dortano.compose.components

import kotlinx.coroutines.flow.FlowCollector

internal class WrappingFlowCollector<T>(
    private val downstream: FlowCollector<VersionName>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(VersionName(value as String))
    }
}
