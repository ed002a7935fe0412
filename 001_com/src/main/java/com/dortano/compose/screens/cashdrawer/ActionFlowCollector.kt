/*
 * Runs the given action once for each emitted character sequence and ignores the value.
 */
package com.dortano.compose.screens.cashdrawer

import kotlinx.coroutines.flow.FlowCollector

internal class ActionFlowCollector<T>(private val action: () -> Unit) :
    FlowCollector<CharSequence> {
    override  suspend fun emit(value: CharSequence) {
        action()
    }

}
