package com.dortano.compose.session.ui

/** One-off messages from the session view model to the idle and PIN-reset screens. */
interface SessionEvent {
    data class PinError(val message: String) : SessionEvent

    data object PinStored : SessionEvent

    data object PinLengthChanged : SessionEvent

    data class WriteFailed(val message: String) : SessionEvent

    data object BleUnavailable : SessionEvent

    data object BlePermissionRequired : SessionEvent
}
