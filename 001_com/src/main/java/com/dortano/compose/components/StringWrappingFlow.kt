/*
 * Turns a flow of strings into a flow of VersionName by wrapping each upstream string while it is
 * collected.
 */
package com.dortano.compose.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StringWrappingFlow(
    private val upstream: Flow<String>
) : Flow<VersionName> {
    override suspend fun collect(collector: FlowCollector<VersionName>) {
        upstream.collect(WrappingFlowCollector(collector))
    }
}
