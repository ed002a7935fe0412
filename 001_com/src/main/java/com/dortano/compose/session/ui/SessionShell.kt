package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dortano.compose.app.AppGraph
import com.dortano.compose.session.DeviceMode
import com.dortano.compose.session.LocalActivityCallback
import com.dortano.compose.session.SessionObservers
import com.dortano.compose.session.SessionViewModel
import com.dortano.compose.session.localAccountSessionProvider
import com.dortano.compose.session.localAccountSettingsProvider
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId

/**
 * Composable entry point for both single-user and multi-user operating modes.
 *
 * Creates a [SessionViewModel] keyed by [mode], initializes it on composition and provides it,
 * together with its PIN length controller, to all child composables via composition locals.
 *
 * In [DeviceMode.MULTI_USER] mode, also forwards auth session events to the view model,
 * registers a [SessionObservers] callback while composed, and notifies the view model
 * on interaction with the content.
 */
@Composable
fun SessionShell(
    mode: DeviceMode,
    appGraph: AppGraph,
    onAuthenticated: @Composable (UserId, AccountId) -> Unit
) {
    // The key includes the mode, so each mode gets its own view model instance instead of reusing
    // one created for the other mode.
    val sessionViewModel = viewModel<SessionViewModel>(key = "session-${mode.name}") {
        appGraph.signInFlow.createViewModel(mode)
    }

    // Keyed on the view model, so a new controller is built whenever a different view model
    // instance is supplied.
    val pinController = remember(sessionViewModel) {
        appGraph.sessionCallbacks.create(sessionViewModel)
    }

    LaunchedEffect(sessionViewModel) {
        sessionViewModel.initialize()
    }

    if (mode == DeviceMode.MULTI_USER) {
        val authSession = appGraph.sessionEvents
        LaunchedEffect(sessionViewModel, authSession) {
            // Collection runs until the effect is cancelled, forwarding every emitted user to the
            // view model.
            authSession.tapFlow.collect { userId -> sessionViewModel.selectUser(userId) }
        }
        DisposableEffect(sessionViewModel) {
            SessionObservers.onSessionStop { sessionViewModel.resumeSessionWatch() }
            // Clearing the callback on dispose stops a view model that has left composition from
            // still being resumed on session stop.
            onDispose { SessionObservers.onSessionStop(null) }
        }
    }

    val state by sessionViewModel.state.collectAsState()
    // The initial value is shown until the pending-count flow first emits.
    val pendingCount by appGraph.sessionManager.pinLength().collectAsState(initial = 4)
    CompositionLocalProvider(
        localAccountSessionProvider provides sessionViewModel,
        LocalActivityCallback provides sessionViewModel,
        localAccountSettingsProvider provides pinController,
    ) {
        Box(
            modifier = if (mode == DeviceMode.MULTI_USER) {
                // Any interaction with the content resumes the session watch, only in multi-user
                // mode.
                Modifier.fillMaxSize().detectKeyActivity { sessionViewModel.resumeSessionWatch() }
            } else {
                Modifier.fillMaxSize()
            },
            contentAlignment = Alignment.TopStart
        ) {
            SessionStateContent(state, sessionViewModel, appGraph, pendingCount, onAuthenticated)
        }
    }
}
