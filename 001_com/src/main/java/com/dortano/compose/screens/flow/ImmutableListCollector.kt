/*
 * Adapts a collector of immutable lists so it accepts plain lists, converting each emitted list
 * before passing it downstream.
 */
package com.dortano.compose.screens.flow

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.flow.FlowCollector

internal class ImmutableListCollector<T>(private val downstream: FlowCollector<ImmutableList<T>>) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        // Each emission is converted separately, so the downstream collector only ever sees
        // ImmutableList values.
        downstream.emit(value.toImmutableList())
    }
}
