/*
 * Sealed set of PIN outcomes; failures carry a message, revocations an email.
 */
package com.dortano.compose.session

sealed interface PinEvent {
    data object PinResetSucceeded : PinEvent
    data class PinResetFailed (val message: String) : PinEvent
    data object PinIncorrect : PinEvent
    data class  TokenRevoked(val email: String) : PinEvent
}
