/*
 * Runs the device's session as a state machine in uiState, and the only place it builds a new
 * Active state is activate. activate refreshes the tokens, imports the session into a client and
 * then loads the user's role, while other methods only copy the current Active state. initialize
 * must run before the rest has any effect. It watches auth state on each client, and in multi-user
 * mode it also starts the idle-lock timer and the PIN-length watcher. User changes are written to
 * the EnrolledUserStore before uiState changes, and one-off messages go out through events.
 */
package com.dortano.compose.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.session.AuthResult.SignInFailure
import com.dortano.compose.session.AuthResult.SignInSuccess
import com.dortano.compose.session.ui.SessionEvent
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import com.dortano.core.model.UserRole
import com.dortano.core.network.model.UserRoleDTO
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The session of this device in one [mode]: single-user sign-in, or multi-user unlock by PIN or
 * card with an idle lock; re-authentication, PIN reset and the account status of the active user.
 * Enrollments hand their user to [save].
 */
class SessionViewModel @AssistedInject constructor(
    val sessionRepository: SessionManager,
    val userRepository: EnrolledUserStore,
    private val authService: AuthService,
    private val settings: SessionManager2,
    private val refresher: SessionRefresher,
    @Assisted private val mode: DeviceMode,
) : ViewModel(), EnrolledUserRepository, ActivityCallback {

    private val logger = Logger.withTag("SessionViewModel")

    /**
     * Stays Initializing until initialize sets the first real state.
     */
    val uiState = MutableStateFlow<SessionState>(SessionState.Initializing)
    val state: StateFlow<SessionState> = uiState.asStateFlow()

    /**
     * With no collector, emitted events are not kept, so a screen that subscribes late misses
     * them. With collectors, up to four events can queue before tryEmit returns false and drops
     * the event.
     */
    private val mutableEvents = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<SessionEvent> = mutableEvents.asSharedFlow()

    /**
     * Starts with no refresh running and no outcome.
     */
    private val mutableRefreshState = MutableStateFlow(AccountStatusRefresh())
    val refreshState: StateFlow<AccountStatusRefresh> = mutableRefreshState.asStateFlow()

    /** The active user, null while none is. */
    val enrolledUserState: StateFlow<EnrolledUser?> =
        EnrolledUserFlow(uiState).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * A counter whose value is never used. Each bump makes the combine in initialize emit again,
     * and collectLatest then restarts the idle delay.
     */
    private val activity = MutableStateFlow(0L)
    /**
     * Guards initialize against a second call, which would start its collectors twice.
     */
    private var initialized = false

    fun initialize() {
        if (initialized) return
        initialized = true
        viewModelScope.launch {
            // Follows each distinct client the state yields. collectLatest cancels the auth-state
            // collection of the previous client when the client changes.
            SupabaseClientFlow(uiState).distinctUntilChanged().collectLatest { client ->
                ClientSessionFlow().collectSessionFlow(AuthStateCollector<Unit>(this@SessionViewModel), client)
            }
        }
        when (mode) {
            DeviceMode.SINGLE_USER -> {
                // A single-user device uses the first stored user. With no user stored, it shows
                // the sign-in form.
                val user = userRepository.all.firstOrNull()
                if (user == null) uiState.value = SessionState.SignedOut() else viewModelScope.launch { activate(user) }
            }
            DeviceMode.MULTI_USER -> {
                // Shows NeedsInitialEnrollment when nobody is enrolled, otherwise the idle user
                // list.
                returnToUserList()
                // Locks the active user after the idle timeout without activity; null never locks.
                viewModelScope.launch {
                    // Yields the timeout only while the state is Active, and null otherwise. Any
                    // change of timeout, activity or state cancels the running delay and starts it
                    // over, including an update of the Active user's role or status. Example: with
                    // a 5-minute timeout, a click 3 minutes in moves the lock to 5 minutes after
                    // the click.
                    combine(settings.observeUserCount(), activity, uiState) { minutes, _, state ->
                        minutes.takeIf { state is SessionState.Active }
                    }.collectLatest { minutes ->
                        if (minutes != null) {
                            // A zero or negative timeout makes delay return at once, so the user
                            // is locked right away.
                            delay(minutes.minutes)
                            lockMultiUser()
                        }
                    }
                }
                // drop(1) skips the first value collected, so only later changes of the PIN length
                // emit PinLengthChanged.
                settings.pinLength().drop(1).onEach { mutableEvents.tryEmit(SessionEvent.PinLengthChanged) }
                    .launchIn(viewModelScope)
            }
        }
    }

    /** Any key, pointer or typing activity: restarts the idle timer. */
    fun resumeSessionWatch() {
        activity.update { it + 1 }
    }

    /**
     * Lets this model serve as the ActivityCallback, so any activity it receives restarts the idle
     * timer.
     */
    override fun onActivity() = resumeSessionWatch()

    fun signInSingleUser(email: String, password: String) {
        viewModelScope.launch {
            // Shows the form as submitting while the call runs, and the result replaces it.
            uiState.value = SessionState.SignedOut(isSubmitting = true)
            // Only the email is trimmed; the password is sent as typed.
            when (val result = authService.signIn(email.trim(), password)) {
                is SignInFailure -> uiState.value = SessionState.SignedOut(error = result.message)
                is SignInSuccess -> {
                    // Merges into an already enrolled record, so its card, PIN and role survive
                    // the new sign-in.
                    val existing = userRepository.findBySupabaseUserId(result.user.supabaseUserId.toString())
                    save(result.user.signedIn(existing))
                }
            }
        }
    }

    fun sendSingleUserPasswordReset(email: String) {
        viewModelScope.launch {
            uiState.value = SessionState.SignedOut(isSubmitting = true)
            uiState.value = if (authService.resetPassword(email.trim())) {
                SessionState.SignedOut(info = "Password reset email sent to ${email.trim()}")
            } else {
                SessionState.SignedOut(error = "Could not send reset email")
            }
        }
    }

    /** Stores [user] and makes them the active user. */
    override fun save(user: EnrolledUser) {
        // The user is stored first, so they stay enrolled even if activate then sends them to
        // re-authentication.
        userRepository.upsert(user)
        viewModelScope.launch { activate(user) }
    }

    fun unlockWithPin(pin: String) {
        viewModelScope.launch {
            // Reads the PIN length once per attempt, so a PIN typed under an old length matches
            // nobody after the length changes.
            val user = userRepository.findUserByPin(pin, settings.pinLength().first())
            // A wrong PIN leaves the state unchanged and only emits PinError.
            if (user == null) mutableEvents.tryEmit(SessionEvent.PinError("Incorrect PIN")) else activate(user)
        }
    }

    /** A card tap: unlocks or switches to its user; an unknown card on the idle screen starts its enrollment. */
    fun selectUser(nfcCardUid: String) {
        val current = uiState.value
        // Taps count only on the idle list, the PIN prompt or an active session. In every other
        // state they are ignored.
        if (current != SessionState.Idle && current !is SessionState.AwaitingPin && current !is SessionState.Active) return
        val user = userRepository.findByNfcCardUid(nfcCardUid)
        when {
            // An unknown card opens its enrollment, except during an active session, where it does
            // nothing.
            user == null -> if (current !is SessionState.Active) uiState.value = SessionState.AwaitingEnrollment(nfcCardUid)
            // Tapping the active user's own card again changes nothing. Another user's card
            // switches to that user through activate.
            current is SessionState.Active && current.user.supabaseUserId == user.supabaseUserId -> Unit
            else -> viewModelScope.launch { activate(user) }
        }
    }

    fun startEnrollment() {
        uiState.value = SessionState.AwaitingEnrollment(nfcUid = null)
    }

    fun startPinReset() {
        uiState.value = SessionState.AwaitingEnrollment(nfcUid = null, purpose = EnrollmentPurpose.ResetPin)
    }

    fun startCardRegistration() {
        uiState.value = SessionState.AwaitingEnrollment(nfcUid = null, purpose = EnrollmentPurpose.RegisterCard)
    }

    fun returnToUserList() {
        uiState.value = if (userRepository.all.isEmpty()) SessionState.NeedsInitialEnrollment else SessionState.Idle
    }

    /** Leaves re-authentication: back to the user list, or signed out on a single-user device. */
    fun refreshUserListState() {
        if (mode == DeviceMode.MULTI_USER) returnToUserList() else uiState.value = SessionState.SignedOut()
    }

    fun submitReauthentication(password: String) {
        // Acts only in AwaitingReauthentication. Each outcome is written as a copy of this prompt,
        // keeping its user.
        val current = uiState.value as? SessionState.AwaitingReauthentication ?: return
        viewModelScope.launch {
            // Clears the last message while the request runs.
            uiState.value = current.copy(isSubmitting = true, error = null, info = null)
            // Signs in again with the stored email. On success, save merges the new tokens into
            // the stored user and activates them.
            when (val result = authService.signIn(current.user.email, password)) {
                is SignInFailure -> uiState.value = current.copy(error = result.message)
                is SignInSuccess -> save(result.user.signedIn(current.user))
            }
        }
    }

    fun sendPasswordReset() {
        val current = uiState.value as? SessionState.AwaitingReauthentication ?: return
        viewModelScope.launch {
            uiState.value = if (authService.resetPassword(current.user.email)) {
                current.copy(error = null, info = "Password reset email sent to ${current.user.email}")
            } else {
                current.copy(error = "Could not send reset email", info = null)
            }
        }
    }

    /** Sets the active user's new PIN (stored hashed) after a required reset. */
    fun setPin(pin: String) {
        val active = uiState.value as? SessionState.Active ?: return
        viewModelScope.launch {
            // Example with length 4: "123" is refused for its length. "1234" held by another user
            // is refused as in use. "1234" held by nobody, or by the active user, is stored.
            val length = settings.pinLength().first()
            val owner = userRepository.findUserByPin(pin, length)
            when {
                pin.length != length -> mutableEvents.tryEmit(SessionEvent.WriteFailed("PIN must be $length digits"))
                owner != null && owner.supabaseUserId != active.user.supabaseUserId ->
                    mutableEvents.tryEmit(SessionEvent.WriteFailed("That PIN is already in use"))
                else -> {
                    // Drops the plain pin, keeps only the hash from Pbkdf2Verifier and ends the
                    // required reset.
                    val updated = active.user.copy(pin = null, pinHash = Pbkdf2Verifier.hash(pin), pinResetRequired = false)
                    userRepository.upsert(updated)
                    uiState.value = active.copy(user = updated)
                    mutableEvents.tryEmit(SessionEvent.PinStored)
                }
            }
        }
    }

    /** Takes the account status from a new access token of the active user. */
    fun updateAccountStatus(accessToken: String) {
        val active = uiState.value as? SessionState.Active ?: return
        // A null from refreshStatus leaves both the store and the state unchanged.
        val updated = refreshStatus(active.user, accessToken) ?: return
        userRepository.upsert(updated)
        uiState.value = active.copy(user = updated)
    }

    /** Asks the backend again for the active user's account status. */
    fun refreshAccountStatus() {
        val active = uiState.value as? SessionState.Active ?: return
        viewModelScope.launch {
            mutableRefreshState.value = AccountStatusRefresh(isRefreshing = true)
            // Refreshes the session first, so the token read next is the refreshed one. Any
            // failure except cancellation is logged and gives a null token.
            val token = try {
                active.client.auth.refreshCurrentSession()
                active.client.auth.currentAccessTokenOrNull()
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so clearing the view model stops this coroutine
                // instead of being logged as a failed refresh.
                throw e
            } catch (e: Exception) {
                logger.w(e) { "Account status refresh failed" }
                null
            }
            val status = token?.let(::parseAccountStatus)
            if (token != null) updateAccountStatus(token)
            // No token, or no parsable status, gives FAILED. A valid status gives no outcome, and
            // any other status gives STILL_INACTIVE. isRefreshing goes back to false along with
            // the outcome.
            mutableRefreshState.value = AccountStatusRefresh(
                outcome = when {
                    status == null -> AccountStatusRefresh.Outcome.FAILED
                    status.isValid() -> null
                    else -> AccountStatusRefresh.Outcome.STILL_INACTIVE
                },
            )
        }
    }

    /** Signs out: locks a multi-user device, or signs the single user out. */
    fun lock() {
        when (mode) {
            DeviceMode.MULTI_USER -> lockMultiUser()
            DeviceMode.SINGLE_USER -> {
                // Signing out a single user needs an Active state; otherwise nothing happens.
                val active = uiState.value as? SessionState.Active ?: return
                viewModelScope.launch { SignOutSingleUserCoroutine(active, this@SessionViewModel).run() }
            }
        }
    }

    /** Returns to the user list, keeping the user enrolled. */
    fun lockMultiUser() {
        val active = uiState.value as? SessionState.Active ?: return
        viewModelScope.launch { SignOutMultiUserCoroutine(active, this@SessionViewModel).run() }
    }

    /** Before the device mode changes: lets the active user's realtime connection go. */
    fun forgetSession() {
        val active = uiState.value as? SessionState.Active ?: return
        // The user's id selects the realtime connection to drop, and the state stays Active.
        viewModelScope.launch { sessionRepository.disconnectRealtime(active.user.supabaseUserId.toString()) }
    }

    /** Refreshes [user]'s tokens when they are about to expire and binds the client to them. */
    private suspend fun activate(user: EnrolledUser) {
        val current = try {
            // A rejected refresh token sends the user to re-authentication. Any other refresh
            // failure keeps the stored tokens.
            refresher.refreshSession(user)
        } catch (e: RefreshTokenRejectedException) {
            logger.i(e) { "Session of ${user.email} expired" }
            uiState.value = SessionState.AwaitingReauthentication(user)
            return
        } catch (e: SessionRefreshException) {
            // Offline: go on with the stored session; the client refreshes it once it can.
            logger.w(e) { "Could not refresh the session of ${user.email}" }
            user
        }
        // The client is built from the refreshed user, so it starts with the new tokens, and
        // Active carries both.
        val client = sessionRepository.importSession(current)
        uiState.value = SessionState.Active(current, client)
        // The role is fetched after the state is Active, so the user can work before the backend
        // answers.
        fetchRole(current, client)
    }

    /** Takes [user]'s admin flag from their roles on the backend; keeps the stored one while it can't be reached. */
    private suspend fun fetchRole(user: EnrolledUser, client: SupabaseClient) {
        val roles = try {
            // Any failure other than cancellation keeps the stored isAdmin and roleFetchedAt.
            client.from("user_role").select { filter { eq("user_id", user.supabaseUserId.toString()) } }.decodeList<UserRoleDTO>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w(e) { "Could not fetch the roles of ${user.email}" }
            return
        }
        // The user is admin only if a row whose deletedAt is null has the admin role id, compared
        // without regard to case. No rows gives false.
        val isAdmin = roles.any { it.deletedAt == null && it.roleId.equals(UserRole.ADMIN.roleId, ignoreCase = true) }
        val active = uiState.value as? SessionState.Active ?: return
        // The query can finish after a switch to another user. In that case the result is dropped
        // instead of overwriting that user's flag.
        if (active.user.supabaseUserId != user.supabaseUserId) return
        // roleFetchedAt records the fetch time in epoch milliseconds.
        val updated = active.user.copy(isAdmin = isAdmin, roleFetchedAt = Clock.System.now().toEpochMilliseconds())
        userRepository.upsert(updated)
        uiState.value = active.copy(user = updated)
    }

    /**
     * Keeps the existing record's card, PIN, role and id, and overwrites the account, names,
     * tokens and expiry. A null status from the sign-in keeps the stored one. Without an existing
     * record, a new one starts from the id, account and email.
     */
    private fun RemoteUser.signedIn(existing: EnrolledUser?): EnrolledUser =
        (existing ?: EnrolledUser(supabaseUserId = supabaseUserId, accountId = accountId, email = email)).copy(
            accountId = accountId,
            firstName = firstName,
            lastName = lastName,
            accountStatus = accountStatus ?: existing?.accountStatus,
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessTokenExpiresAt = expiresAt,
        )

    /**
     * Metro creates view models through this factory, with the device mode given at call time and
     * the other parameters taken from the graph.
     */
    @AssistedFactory
    fun interface Factory {
        fun createViewModel(mode: DeviceMode): SessionViewModel
    }
}
