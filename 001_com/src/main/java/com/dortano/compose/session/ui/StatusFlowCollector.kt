/*
 * Hands every collected string unchanged to EnrollmentViewModel.onCardScanned as the uid; emit
 * returns whatever that call returns.
 */
package com.dortano.compose.session.ui

import com.dortano.compose.session.EnrollmentViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class StatusFlowCollector(private val session: EnrollmentViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String): Unit = session.onCardScanned(
        uid = value
    )
}
