/*
 * Hands an authenticated user and account to composed content. It records both ids in
 * SessionState, calls onAuthenticated, then gets a SessionGraphViewModel keyed by the pair, so
 * each pair keeps its own graph built from appGraph. That graph's source becomes
 * LocalMetroViewModelFactory, so view models inside AuthenticatedContent resolve from the session
 * graph.
 */
package com.dortano.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dortano.compose.app.AppGraph
import com.dortano.compose.features.SessionState
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import dev.zacsweers.metrox.viewmodel.LocalMetroViewModelFactory
import kotlin.uuid.Uuid

@Composable
fun AuthenticatedHandoff(
    appGraph: AppGraph,
    userId: Uuid,
    accountId: Uuid,
    onAuthenticated: @Composable (UserId, AccountId) -> Unit,
    logout: () -> Unit
) {
    // Keyed on both ids, the effect reruns whenever either id changes. It runs after composition
    // commits, so onAuthenticated composes before SessionState is written.
    LaunchedEffect(UserId(userId), AccountId(accountId)) {
        SessionState.accountId = accountId
        SessionState.userId = userId
    }
    onAuthenticated(UserId(userId), AccountId(accountId))
    // The key is built from both wrapped ids, so a different pair gets a new view model instead of
    // reusing the previous graph.
    val sessionKey = "session-graph:${AccountId(accountId)}:${UserId(userId)}"
    val model: SessionGraphViewModel = viewModel(key = sessionKey, factory = viewModelFactory {
        // The initializer runs only when no view model is stored under this key in the current
        // owner.
        initializer {
            createSessionGraphViewModel(
                appGraph,
                accountId,
                userId,
                this
            )
        }
    })
    val graph = model.graph
    CompositionLocalProvider(LocalMetroViewModelFactory provides graph.source) {
        AuthenticatedContent(appGraph, userId, accountId, logout)
    }
}

/**
 * Wraps the raw Uuids in the typed ids and builds a new graph through appGraph.createSessionGraph.
 */
private fun createSessionGraphViewModel(
    appGraph: AppGraph,
    accountId: Uuid,
    userId: Uuid,
    extras: CreationExtras
): SessionGraphViewModel {
    return SessionGraphViewModel(
        appGraph.createSessionGraph(
            accountId = AccountId(accountId),
            userId = UserId(userId)
        )
    )
}
