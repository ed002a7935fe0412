package com.dortano.compose.session

/** The enrollment screen's state: its step, the device's PIN length and the last outcome. */
data class EnrollmentUiState(
    val step: EnrollmentStep,
    val pinLength: Int = 4,
    val loading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
)

/** Sign in, then tap a card, then set and confirm a PIN. */
sealed interface EnrollmentStep {
    data object CredentialsState : EnrollmentStep

    /** [completed] is true when the card may be skipped. */
    data class NfcStepState(val user: RemoteUser, val completed: Boolean = true) : EnrollmentStep

    /** [isConfirming] is true when the PIN can't be skipped. */
    data class SetPinState(val user: RemoteUser, val nfcCardUid: String?, val isConfirming: Boolean) : EnrollmentStep

    data class ConfirmPinState(val user: RemoteUser, val nfcCardUid: String?, val pin: String) : EnrollmentStep

    data class CompletedStepState(val user: EnrolledUser) : EnrollmentStep
}
