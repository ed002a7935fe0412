package com.dortano.compose.session

import io.github.jan.supabase.SupabaseClient

/**
 * The top-level state of the in-app session.
 */
sealed interface SessionState {
    /** The session has not been resolved yet. */
    data object Initializing : SessionState

    /**
     * No user is signed in.
     *
     * [isSubmitting] is true while a sign-in request is in flight.
     * [error] is non-null when the last sign-in attempt failed.
     * [info]  is a non-error informational message.
     */
    data class SignedOut(
        val isSubmitting: Boolean = false,
        val error: String? = null,
        val info: String? = null,
    ) : SessionState

    /** No user has been enrolled yet. */
    data object NeedsInitialEnrollment : SessionState

    /** Enrolled users exist, but none of them is signed in. */
    data object Idle : SessionState

    /**
     * A known [user] has to sign in again. Carries the same submission, error and info
     * fields as [SignedOut].
     */
    data class AwaitingReauthentication(
        val user: EnrolledUser,
        val isSubmitting: Boolean = false,
        val error: String? = null,
        val info: String? = null,
    ) : SessionState

    /**
     * Waiting for a user to be enrolled.
     *
     * [nfcUid] is the UID of the tapped card, or null when there is none.
     * [purpose] tells why the enrollment was started.
     */
    data class AwaitingEnrollment(
        val nfcUid: String?,
        val purpose: EnrollmentPurpose = EnrollmentPurpose.SignInOrEnroll,
    ) : SessionState

    /** Waiting for the PIN of [candidate]. */
    data class AwaitingPin(var candidate: EnrolledUser?) : SessionState

    /** [user] is signed in and [client] is the Supabase client of that session. */
    data class Active(
        val user: EnrolledUser,
        val client: SupabaseClient,
    ) : SessionState
}
