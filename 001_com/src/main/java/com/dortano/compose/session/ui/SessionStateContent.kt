/*
 * Chooses the screen for each SessionState and routes that screen's callbacks back into
 * SessionViewModel. View models used while a user is active live in a store keyed by that user's
 * id, taken from a provider remembered for this composable; when the active id changes, the
 * earlier user's store is cleared. Both enrollment states build an EnrollmentViewModel through the
 * app graph's factory and pass it every card tap collected from the session events flow. An active
 * user then sees an inactive-account screen, a PIN reset screen, or the authenticated handoff with
 * a past-due notice, checked in that order.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.rememberViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.rememberViewModelStoreProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dortano.compose.AuthenticatedHandoff
import com.dortano.compose.app.AppGraph
import com.dortano.compose.screens.composables.PastDueNotice
import com.dortano.compose.session.EnrollmentPurpose
import com.dortano.compose.session.EnrollmentViewModel
import com.dortano.compose.session.SessionState
import com.dortano.compose.session.SessionViewModel
import com.dortano.core.model.AccountId
import com.dortano.core.model.AccountStatus
import com.dortano.core.model.UserId
import kotlinx.coroutines.launch

@Composable
fun SessionStateContent(
    sessionState: SessionState,
    sessionViewModel: SessionViewModel,
    appGraph: AppGraph,
    pinLength: Int,
    onAuthenticated: @Composable (UserId, AccountId) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // Holds one ViewModelStore per string key; the Active branch and the clearing effect below
    // both use the user id string as that key.
    val viewModelStoreProvider = rememberViewModelStoreProvider()
    // This is null for every state except Active, so leaving Active also changes the effect key.
    // For example, with user A active and then a lock, the value goes from "A" to null, and the
    // effect clears store "A".
    val activeUserId = (sessionState as? SessionState.Active)?.user?.supabaseUserId?.toString()
    // Saveable so the last seen id outlives configuration changes, and the effect can still clear
    // that user's store after the activity is recreated.
    val previousUserId = rememberSaveable { mutableStateOf<String?>(null) }
    // Drop the view models scoped to a user that is no longer active.
    LaunchedEffect(activeUserId) {
        val previous = previousUserId.value
        if (previous != null && previous != activeUserId) {
            viewModelStoreProvider.clearKey(previous)
        }
        // Recorded after the comparison so the next change is checked against the id that is
        // active now.
        previousUserId.value = activeUserId
    }
    when (sessionState) {
        SessionState.Initializing -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        is SessionState.SignedOut -> {
            SingleUserSignInScreen(
                isSubmitting = sessionState.isSubmitting,
                error = sessionState.error,
                info = sessionState.info,
                onSubmit = sessionViewModel::signInSingleUser,
                onSendPasswordReset = sessionViewModel::sendSingleUserPasswordReset,
                modifier = Modifier.fillMaxSize(),
            )
        }

        SessionState.NeedsInitialEnrollment -> {
            val enrollmentViewModel =
                rememberEnrollmentViewModel {
                    appGraph.enrollmentFactory.create(
                        userRepository = sessionViewModel,
                        nfcCardUid = null,
                        purpose = EnrollmentPurpose.SignInOrEnroll,
                    )
                }
            // The collection runs for as long as this branch stays composed and restarts only if
            // the view model or the events object changes. Each tap message is forwarded to the
            // enrollment flow.
            LaunchedEffect(enrollmentViewModel, appGraph.sessionEvents) {
                appGraph.sessionEvents.tapFlow.collect { message ->
                    enrollmentViewModel.onCardScanned(message)
                }
            }
            EnrollmentScreen(
                viewModel = enrollmentViewModel,
                onDone = { },
                onCancel = { sessionViewModel.returnToUserList() },
            )
        }

        is SessionState.AwaitingEnrollment -> {
            // A new card uid or purpose starts a fresh group, so the remembered owner, and with it
            // the view model, is rebuilt for the new card instead of reusing state from the last
            // one.
            key(sessionState.nfcUid, sessionState.purpose) {
                val enrollmentViewModel =
                    rememberEnrollmentViewModel {
                        appGraph.enrollmentFactory.create(
                            userRepository = sessionViewModel,
                            nfcCardUid = sessionState.nfcUid,
                            purpose = sessionState.purpose,
                        )
                    }
                LaunchedEffect(enrollmentViewModel, appGraph.sessionEvents) {
                    appGraph.sessionEvents.tapFlow.collect { message ->
                        enrollmentViewModel.onCardScanned(message)
                    }
                }
                EnrollmentScreen(
                    viewModel = enrollmentViewModel,
                    onDone = { },
                    onCancel = { sessionViewModel.returnToUserList() },
                )
            }
        }

        // Both states render the same screen. It receives the view model itself rather than fields
        // of the state.
        SessionState.Idle,
        is SessionState.AwaitingPin,
        -> {
            IdleScreen(
                sessionViewModel = sessionViewModel,
                pinLength = pinLength,
                nfcReaderSelector = appGraph.sessionStore,
                onSignInOrAddUser = { sessionViewModel.startEnrollment() },
                onForgotPin = { sessionViewModel.startPinReset() },
                onRegisterCard = { sessionViewModel.startCardRegistration() },
                modifier = Modifier.fillMaxSize(),
            )
        }

        is SessionState.AwaitingReauthentication -> {
            ReauthenticateScreen(
                email = sessionState.user.email,
                isSubmitting = sessionState.isSubmitting,
                error = sessionState.error,
                info = sessionState.info,
                onSubmit = sessionViewModel::submitReauthentication,
                onForgotPassword = { sessionViewModel.sendPasswordReset() },
                onCancel = { sessionViewModel.refreshUserListState() },
                modifier = Modifier.fillMaxSize(),
            )
        }

        is SessionState.Active -> {
            val userKey = sessionState.user.supabaseUserId
            // Keying on the user id, together with a store keyed by the same id, gives each user
            // separate view models. Switching straight from one user to another never shares
            // instances, and the effect above clears the earlier user's store.
            key(userKey) {
                val scopedOwner =
                    rememberViewModelStoreOwner(
                        key = userKey.toString(),
                        provider = viewModelStoreProvider,
                    )
                CompositionLocalProvider(
                    LocalViewModelStoreOwner provides scopedOwner,
                ) {
                    val activeState = sessionState
                    val accountStatus = activeState.user.accountStatus
                    // A null status counts as usable, so a user without a status goes on to the
                    // PIN check and the handoff. An invalid status takes priority over a required
                    // PIN reset.
                    if (accountStatus != null && !accountStatus.isValid()) {
                        // Collected only inside this branch, so refresh state is observed only
                        // while the inactive-account screen is shown.
                        val refreshState by sessionViewModel.refreshState.collectAsState()
                        AccountInactiveScreen(
                            refresh = refreshState,
                            onRefresh = sessionViewModel::refreshAccountStatus,
                            onLogout = { sessionViewModel.lock() },
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else if (activeState.user.pinResetRequired) {
                        PinResetScreen(
                            sessionViewModel = sessionViewModel,
                            user = activeState.user,
                            pinLength = pinLength,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        AuthenticatedHandoff(
                            appGraph = appGraph,
                            userId = activeState.user.supabaseUserId.value,
                            accountId = activeState.user.accountId.value,
                            onAuthenticated = onAuthenticated,
                            logout = { sessionViewModel.lock() },
                        )
                        // Drawn after the handoff in the same scope, so the notice sits alongside
                        // the authenticated content and does not replace it.
                        AccountStatusNotice(activeState.user.accountStatus)
                    }
                }
            }
        }
    }
}

@Composable
private fun rememberEnrollmentViewModel(create: () -> EnrollmentViewModel): EnrollmentViewModel {
    // The owner is remembered at this call site. Each enrollment branch, and each key group in the
    // AwaitingEnrollment branch, gets its own store.
    val owner = rememberViewModelStoreOwner()
    // The initializer wraps the caller's create lambda and ignores the creation extras. It is
    // rebuilt only when a different lambda instance is passed.
    val initializer =
        remember(create) {
            { _: CreationExtras -> create() }
        }
    // With a null key, viewModel looks up the instance under the class's default key in this
    // owner's store. It calls the factory only when that lookup finds nothing.
    return viewModel(
        modelClass = EnrollmentViewModel::class,
        viewModelStoreOwner = owner,
        key = null,
        factory =
            InitializerViewModelFactoryBuilder().apply {
                addInitializer(EnrollmentViewModel::class, initializer)
            }.build(),
        extras = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty,
    )
}

@Composable
private fun AccountStatusNotice(status: AccountStatus?) {
    // The flag lives in the Active branch's per-user key group, so another user starts with it
    // unset. Being saveable, it also survives configuration changes.
    var noticeDismissed by rememberSaveable { mutableStateOf(false) }
    // The notice appears only for PAST_DUE that has not been dismissed; every other status,
    // including null, renders nothing.
    if (noticeDismissed || status == null || status != AccountStatus.PAST_DUE) {
        return
    }
    PastDueNotice(onDismiss = { noticeDismissed = true })
}
