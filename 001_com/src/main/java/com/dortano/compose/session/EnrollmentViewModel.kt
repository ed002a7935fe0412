package com.dortano.compose.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import co.touchlab.kermit.Logger

import com.dortano.compose.session.AuthResult.SignInFailure
import com.dortano.compose.session.AuthResult.SignInSuccess
import com.dortano.compose.session.EnrollmentStep.CompletedStepState
import com.dortano.compose.session.EnrollmentStep.ConfirmPinState
import com.dortano.compose.session.EnrollmentStep.CredentialsState
import com.dortano.compose.session.EnrollmentStep.NfcStepState
import com.dortano.compose.session.EnrollmentStep.SetPinState
import com.dortano.compose.session.ui.ViewEvent
import com.dortano.core.common.util.EmailValidator
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Drives card enrollment after sign-in:
 *   Authenticate → scan card (NFC) → set PIN → confirm PIN → done.
 *
 * The set-PIN step requires exactly the PIN length reported by [SessionManager2],
 * exposed as [EnrollmentUiState.pinLength] and enforced in [submitPin].
 *
 * Accounts are saved through [EnrolledUserRepository]; navigation is signalled
 * on [events] and left to the host.
 */
class EnrollmentViewModel @AssistedInject constructor(
    private val enrolledUsers: EnrolledUserStore,
    private val sessionSource: SessionManager2,
    private val authService: AuthService,
    @Assisted private val userRepository: EnrolledUserRepository,
    @Assisted private val nfcCardUid: String?,
    @Assisted private val purpose: EnrollmentPurpose,
) : ViewModel() {

    private val log = Logger.withTag("EnrollmentViewModel")

    private val mutableState = MutableStateFlow(EnrollmentUiState(step = CredentialsState))
    val state = mutableState.asStateFlow()

    /**
     * The extra buffer lets tryEmit succeed without suspending while up to two events wait for
     * slow collectors.
     */
    private val mutableEvents = MutableSharedFlow<ViewEvent>(extraBufferCapacity = 2)
    /** Terminal events the host observes to navigate (cancel, close). */
    val events = mutableEvents.asSharedFlow()

    // Load the configured PIN length once so the keypad uses the device setting.
    init {
        viewModelScope.launch {
            // Takes only the first value. Later changes to the setting don't reach this screen.
            // Until it arrives, state keeps the default pinLength.
            mutableState.value = mutableState.value.copy(pinLength = sessionSource.pinLength().first())
        }
    }

    /**
     * Sends a password-reset email to [email]. Validates the address first and
     * reports the outcome inline via [EnrollmentUiState.error] /
     * [EnrollmentUiState.info].
     */
    fun sendPasswordReset(email: String) {
        // The trimmed address is used for validation, the request and the success message alike.
        val trimmed = email.trim()
        when {
            trimmed.isEmpty() -> mutableState.value = mutableState.value.copy(error = "Enter your email to reset your password", info = null)
            !EmailValidator.isValid(trimmed) -> mutableState.value = mutableState.value.copy(error = "Enter a valid email address", info = null)
            else -> viewModelScope.launch {
                mutableState.value = mutableState.value.copy(loading = true, error = null, info = null)
                val sent = authService.resetPassword(trimmed)
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    error = if (sent) null else "Could not send reset email",
                    info = if (sent) "Password reset email sent to $trimmed" else null,
                )
            }
        }
    }

    fun signIn(email: String, password: String) {
        // Blank-only input is rejected before any network call. The email is trimmed below, but
        // the password is sent unchanged.
        if (email.isBlank() || password.isBlank()) {
            mutableState.value = mutableState.value.copy(error = "Enter your email and password", info = null)
            return
        }
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, error = null, info = null)

            when (val result = authService.signIn(email.trim(), password)) {
                is SignInFailure -> mutableState.value =
                    mutableState.value.copy(loading = false, error = result.message)

                is SignInSuccess -> {
                    val remote = result.user
                    // Accounts are matched by supabaseUserId, not by email or card.
                    val existing = enrolledUsers.all.firstOrNull { it.supabaseUserId == remote.supabaseUserId }
                    when (purpose) {
                        EnrollmentPurpose.ResetPin -> when {
                            // PIN reset only applies to accounts enrolled on
                            // this device; the card binding stays untouched.
                            existing == null -> mutableState.value = mutableState.value.copy(
                                loading = false,
                                error = "This account isn't set up on this device",
                            )

                            else -> {
                                mutableState.value = mutableState.value.copy(loading = false, error = null)
                                // Clears both PIN fields and flags a reset, while the stored card
                                // and other local fields are kept.
                                userRepository.save(
                                    existing.copy(
                                        pin = null,
                                        pinHash = null,
                                        pinResetRequired = true,
                                        firstName = remote.firstName,
                                        lastName = remote.lastName,
                                        joinedAt = remote.joinedAt,
                                        // Prefer the status the server reported, else keep the stored one.
                                        accountStatus = remote.accountStatus ?: existing.accountStatus,
                                        accessToken = remote.accessToken,
                                        refreshToken = remote.refreshToken,
                                        accessTokenExpiresAt = remote.expiresAt,
                                    ),
                                )
                            }
                        }

                        // Replacing a card needs an account already enrolled here. An unknown
                        // account stops at this error.
                        EnrollmentPurpose.RegisterCard -> when (existing) {
                            null -> mutableState.value = mutableState.value.copy(
                                loading = false,
                                error = "This account isn't set up on this device",
                            )

                            // Already enrolled: go to the NFC step to scan the
                            // replacement card; the PIN is kept.
                            else -> mutableState.value = mutableState.value.copy(
                                loading = false,
                                step = NfcStepState(remote, completed = false),
                                error = null,
                            )
                        }

                        EnrollmentPurpose.SignInOrEnroll -> when {
                            // Already enrolled on this device: update the stored
                            // record in place (card and server fields); the PIN
                            // is kept. The card changes only when a different
                            // card was tapped.
                            existing != null -> {
                                val cardUid = nfcCardUid
                                // newCard is null when no card was tapped or the tapped card is
                                // already this account's card. In both cases the stored card is
                                // kept and the collision check below is skipped.
                                val newCard = cardUid?.takeIf { it != existing.nfcCardUid }
                                // Only another account owning the new uid blocks the update; the
                                // account's own records are excluded.
                                if (newCard != null && enrolledUsers.all.any {
                                        it.nfcCardUid == newCard && it.supabaseUserId != existing.supabaseUserId
                                    }
                                ) {
                                    mutableState.value = mutableState.value.copy(
                                        loading = false,
                                        error = "That card is already registered to another user",
                                    )
                                } else {
                                    mutableState.value = mutableState.value.copy(loading = false, error = null)
                                    userRepository.save(
                                        existing.copy(
                                            nfcCardUid = newCard ?: existing.nfcCardUid,
                                            firstName = remote.firstName,
                                            lastName = remote.lastName,
                                            joinedAt = remote.joinedAt,
                                            // Same status refresh as the PIN-reset path.
                                            accountStatus = remote.accountStatus ?: existing.accountStatus,
                                            accessToken = remote.accessToken,
                                            refreshToken = remote.refreshToken,
                                            accessTokenExpiresAt = remote.expiresAt,
                                        ),
                                    )
                                }
                            }

                            else -> {
                                val cardUid = nfcCardUid
                                val next = when {
                                    // No card was tapped before sign-in, so the flow goes to the
                                    // NFC step to scan one.
                                    cardUid == null -> NfcStepState(remote)
                                    // The account isn't stored yet, so any saved owner of this uid
                                    // is a conflict, with no self-exclusion as in the branch
                                    // above.
                                    enrolledUsers.all.any { it.nfcCardUid == cardUid } -> {
                                        mutableState.value = mutableState.value.copy(
                                            loading = false,
                                            error = "That card is already registered",
                                        )
                                        // Leaves the coroutine before the shared state write
                                        // below, so this error isn't overwritten by a step change.
                                        return@launch
                                    }

                                    else -> SetPinState(remote, cardUid, isConfirming = false)
                                }
                                mutableState.value = mutableState.value.copy(step = next, loading = false, error = null)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a card tap while on the NFC step. A uid that already belongs to
     * ANOTHER saved account is rejected before the step advances; re-scanning
     * the card of the account being enrolled is fine. For RegisterCard the
     * card is stored right away (keeping the PIN); otherwise the flow moves on
     * to setting a PIN.
     */
    fun onCardScanned(uid: String) {
        // Taps arriving outside the NFC step do nothing.
        when (val current = mutableState.value.step) {
            is NfcStepState -> {
                // The newly-scanned uid collides only if ANOTHER saved account already owns
                // it (re-scanning the same card the user is already enrolling is fine).
                val collision = enrolledUsers.all.any {
                    it.nfcCardUid == uid && it.supabaseUserId != current.user.supabaseUserId
                }
                when {
                    collision -> mutableState.value = mutableState.value.copy(
                        error = "That card is already registered to another user",
                    )

                    purpose == EnrollmentPurpose.RegisterCard -> {
                        val existing = enrolledUsers.all
                            .firstOrNull { it.supabaseUserId == current.user.supabaseUserId }
                        // Keeps the stored pin and pinHash. If no record matches, both are null
                        // and the account is saved without a PIN.
                        persistAccount(current.user, nfcCardUid = uid, pin = existing?.pin, pinHash = existing?.pinHash)
                    }

                    else -> mutableState.value = mutableState.value.copy(
                        step = SetPinState(current.user, uid, isConfirming = false),
                        error = null,
                    )
                }
            }

            else -> Unit
        }
    }

    fun enterPinEntry() {
        val current = mutableState.value.step
        // The step must be an NFC step marked completed. isConfirming = true here means
        // completeEnrollment won't act, so this path can't finish without a PIN.
        if (current is NfcStepState && current.completed) {
            // Continue to PIN entry without a card binding.
            mutableState.value = mutableState.value.copy(
                step = SetPinState(current.user, nfcCardUid = null, isConfirming = true),
                error = null,
            )
        }
    }

    /** Validates the chosen PIN and moves on to confirming it. */
    fun submitPin(pin: String) {
        viewModelScope.launch {
            // The step is read when the coroutine runs, not when submitPin was called. Input
            // arriving outside the set-PIN step is ignored.
            val current = mutableState.value.step
            if (current !is SetPinState) return@launch
            // Reject input that isn't exactly the configured length.
            val expected = mutableState.value.pinLength
            // Uses the length held in state at the time this coroutine runs. For example, with
            // pinLength 4, "12345" is rejected.
            if (pin.length != expected) {
                mutableState.value = mutableState.value.copy(error = "PIN must be $expected digits")
                return@launch
            }
            // reject duplicate PINs on this device
            if (enrolledUsers.findUserByPin(pin, expected) != null) {
                mutableState.value = mutableState.value.copy(error = "That PIN is already in use")
                return@launch
            }
            mutableState.value = mutableState.value.copy(
                step = ConfirmPinState(user = current.user, nfcCardUid = current.nfcCardUid, pin = pin),
                error = null,
            )
        }
    }

    fun confirmPin(pin: String) {
        viewModelScope.launch {
            val current = mutableState.value.step
            if (current !is ConfirmPinState) return@launch
            if (pin != current.pin) {
                mutableState.value = mutableState.value.copy(
                    step = SetPinState(
                        user = current.user,
                        nfcCardUid = current.nfcCardUid,
                        isConfirming = current.nfcCardUid == null,
                    ),
                    error = "PINs didn't match",
                )
                return@launch
            }
            // Only the PIN's hash is stored.
            persistAccount(current.user, nfcCardUid = current.nfcCardUid, pin = null, pinHash = Pbkdf2Verifier.hash(pin))
        }
    }

    /**
     * Finishes enrollment from the set-PIN step without a PIN, keeping the
     * step's card. No-op unless the step is a [SetPinState] that isn't
     * confirming.
     */
    fun completeEnrollment() {
        // The step is captured before launching, so the save uses the step seen at call time even
        // if state changes meanwhile.
        val current = mutableState.value.step
        if (current is SetPinState && !current.isConfirming) {
            viewModelScope.launch {
                persistAccount(current.user, nfcCardUid = current.nfcCardUid, pin = null, pinHash = null)
            }
        }
    }

    /** Emits [ViewEvent.Close] for the host to navigate. */
    fun emitDone() {
        // No replay is configured, so an emit made while nothing collects is not delivered.
        // tryEmit returns false and drops the event if the two-slot buffer is full.
        mutableEvents.tryEmit(ViewEvent.Close)
    }

    /** Emits [ViewEvent.Cancel] for the host to leave the enrollment. */
    fun cancel() {
        mutableEvents.tryEmit(ViewEvent.Cancel)
    }

    // Builds the enrolled account from the signed-in user, shows the completed
    // step and saves it. A null nfcCardUid stores an account without a card.
    private fun persistAccount(remote: RemoteUser, nfcCardUid: String?, pin: String?, pinHash: String?) {
        // Prefer the server-reported status; the stored record supplies the
        // admin flag, role timestamp and the fallback status.
        val existing = enrolledUsers.all.firstOrNull { it.supabaseUserId == remote.supabaseUserId }
        // Server status first, then the stored one. It is null when neither exists.
        val role = remote.accountStatus ?: existing?.accountStatus
        // pinResetRequired is always cleared here. A first enrollment gets isAdmin false and
        // roleFetchedAt 0 because no stored record exists.
        val account = EnrolledUser(
            supabaseUserId = remote.supabaseUserId,
            accountId = remote.accountId,
            id = remote.id,
            email = remote.email,
            username = remote.username,
            nfcCardUid = nfcCardUid,
            pin = pin,
            pinHash = pinHash,
            pinResetRequired = false,
            firstName = remote.firstName,
            lastName = remote.lastName,
            joinedAt = remote.joinedAt,
            isAdmin = existing?.isAdmin ?: false,
            roleFetchedAt = existing?.roleFetchedAt ?: 0L,
            accountStatus = role,
            accessToken = remote.accessToken,
            refreshToken = remote.refreshToken,
            accessTokenExpiresAt = remote.expiresAt,
        )
        // The completed step is shown before save is called, so the UI advances regardless of how
        // the save goes.
        mutableState.value = mutableState.value.copy(step = CompletedStepState(account), error = null)
        userRepository.save(account)
    }

    /**
     * Assisted factory that passes the repository, the scanned NFC card uid
     * and the enrollment purpose into the ViewModel.
     */
    @AssistedFactory
    interface EnrollmentViewModelFactory {
        fun create(
            userRepository: EnrolledUserRepository,
            nfcCardUid: String?,
            purpose: EnrollmentPurpose,
        ): EnrollmentViewModel

        /**
         * The constructor is private, so instances come only from the companion create.
         */
        class FactoryImpl private constructor(private val holder: AssistedFactoryHolder) : EnrollmentViewModelFactory {
            override fun create(
                userRepository: EnrolledUserRepository,
                nfcCardUid: String?,
                purpose: EnrollmentPurpose,
            ): EnrollmentViewModel = holder.create(userRepository, nfcCardUid, purpose)

            companion object {
                @JvmStatic
                fun create(holder: AssistedFactoryHolder): dev.zacsweers.metro.Provider<EnrollmentViewModelFactory> =
                    dev.zacsweers.metro.internal.InstanceFactory(FactoryImpl(holder))
            }
        }
    }

    class AssistedFactoryHolder private constructor(
        private val enrolledUsers: dev.zacsweers.metro.Provider<EnrolledUserStore>,
        private val sessionSource: dev.zacsweers.metro.Provider<SessionManager2>,
        private val authService: dev.zacsweers.metro.Provider<AuthService>,
    ) {
        /**
         * The three injected dependencies are fetched through invoke on every create call. The
         * per-screen arguments are passed through unchanged.
         */
        fun create(
            userRepository: EnrolledUserRepository,
            nfcCardUid: String?,
            purpose: EnrollmentPurpose,
        ): EnrollmentViewModel = newInstance(
            enrolledUsers.invoke(),
            sessionSource.invoke(),
            authService.invoke(),
            userRepository,
            nfcCardUid,
            purpose,
        )

        companion object {
            @JvmStatic
            fun create(
                enrolledUsers: dev.zacsweers.metro.Provider<EnrolledUserStore>,
                sessionSource: dev.zacsweers.metro.Provider<SessionManager2>,
                authService: dev.zacsweers.metro.Provider<AuthService>,
            ): AssistedFactoryHolder = AssistedFactoryHolder(enrolledUsers, sessionSource, authService)

            // Plain constructor call in the parameter order the class declares.
            @JvmStatic
            fun newInstance(
                enrolledUsers: EnrolledUserStore,
                sessionSource: SessionManager2,
                authService: AuthService,
                userRepository: EnrolledUserRepository,
                nfcCardUid: String?,
                purpose: EnrollmentPurpose,
            ): EnrollmentViewModel = EnrollmentViewModel(
                enrolledUsers,
                sessionSource,
                authService,
                userRepository,
                nfcCardUid,
                purpose,
            )
        }
    }
}
