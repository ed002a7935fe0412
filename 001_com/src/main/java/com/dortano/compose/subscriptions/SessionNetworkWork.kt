/*
 * Creates, from composition, a SubscriptionsViewModel for one account and user and hands it the
 * messaging, store, repository, change, Supabase and lifecycle dependencies; it draws no UI.
 */
package com.dortano.compose.subscriptions

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dortano.compose.util.MessageSink
import com.dortano.core.data.ChangeRepository
import com.dortano.core.data.LocalSessionStore
import com.dortano.core.data.SubscriptionManager
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import io.github.jan.supabase.SupabaseClient

/**
 * The lifecycle defaults to that of the LocalLifecycleOwner at the call site.
 */
@Composable
fun SessionNetworkWork(
    accountId: AccountId,
    userId: UserId,
    snackbarMessenger: MessageSink,
    networkMonitor: LocalSessionStore,
    subscriptionManager: SubscriptionManager,
    changeRepository: ChangeRepository,
    supabaseClient: SupabaseClient,
    lifecycle: Lifecycle = LocalLifecycleOwner.current.lifecycle,
) {
    // Keyed per account and user so each session gets its own view model.
    val key = "network-lifecycle:$accountId:$userId"
    // The returned instance is dropped, and the call only makes sure one exists in the current
    // ViewModelStoreOwner. The initializer runs once per key, so later changes to other arguments
    // never reach an existing instance.
    viewModel<SubscriptionsViewModel>(
        key = key,
        initializer = {
            SubscriptionsViewModel(
                accountId = accountId,
                userId = userId,
                statusHandler = snackbarMessenger,
                networkMonitor = networkMonitor,
                repository = subscriptionManager,
                changeMonitor = changeRepository,
                supabaseClient = supabaseClient,
                lifecycle = lifecycle,
            )
        },
    )
}
