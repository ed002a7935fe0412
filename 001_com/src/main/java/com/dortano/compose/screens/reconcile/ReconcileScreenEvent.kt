/*
 * Sealed set of events the reconcile screen can emit, such as NavigateBack.
 */
package com.dortano.compose.screens.reconcile

sealed interface ReconcileScreenEvent {
    data object NavigateBack : ReconcileScreenEvent
}
