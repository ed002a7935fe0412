/*
 * Passes each string collected from a flow to EnrollmentViewModel.onCardScanned as the card uid.
 */
package com.dortano.compose.session.ui

import com.dortano.compose.session.EnrollmentViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class MessageFlowCollector(private val session: EnrollmentViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        session.onCardScanned(uid = value)
    }
}
