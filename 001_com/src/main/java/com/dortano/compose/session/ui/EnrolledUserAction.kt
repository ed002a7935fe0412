/*
 * Defines a closed set of three actions, each carrying its target EnrolledUser, visible only
 * within this file.
 */
package com.dortano.compose.session.ui

import com.dortano.compose.session.EnrolledUser

/** Menu actions for an enrolled user. */
private sealed interface EnrolledUserAction {
    /**
     * As data classes, two actions of one kind are equal when their enrolled users are equal.
     */
    data class ResetPin(val enrolled: EnrolledUser) : EnrolledUserAction

    data class RemoveCard(val enrolled: EnrolledUser) : EnrolledUserAction

    data class RemoveFromDevice(val enrolled: EnrolledUser) : EnrolledUserAction
}
