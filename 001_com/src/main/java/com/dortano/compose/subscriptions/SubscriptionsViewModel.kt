/*
 * While the lifecycle is at least STARTED, four jobs run side by side: the realtime subscription
 * for the account, change monitoring for the user, the network monitor and a log of the realtime
 * connection status. Subscription errors are logged and shown through the status handler. The
 * constructor arguments are used only inside the init block, and no other state is kept.
 */
package com.dortano.compose.subscriptions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.errorMessage
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.ChangeRepository
import com.dortano.core.data.LocalSessionStore
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.launch

internal class SubscriptionsViewModel(
    accountId: AccountId,
    userId: UserId,
    statusHandler: MessageSink,
    networkMonitor: LocalSessionStore,
    repository: AccountRepository,
    changeMonitor: ChangeRepository,
    supabaseClient: SupabaseClient,
    lifecycle: Lifecycle,
) : ViewModel() {

    init {
        viewModelScope.launch {
            // The block starts again each time the lifecycle reaches STARTED, and leaving STARTED
            // cancels it and all its children, so the jobs are rebuilt after every stop rather
            // than kept.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each job has its own launch, so one that suspends indefinitely does not hold
                // back the others.
                launch {
                    val logger = Logger.withTag("LaunchSubscriptions")

                    logger.i { "Launching subscriptions for accountId: $accountId" }
                    try {
                        // Once the realtime channel is joined, the rows made before it are pulled,
                        // so none made in between is missed.
                        repository.subscribe(accountId, onJoined = {
                            networkMonitor.loadingInitialData(repository::pull)
                        }) {
                            logger.e(it.toString(), it.exception)
                            statusHandler.show(errorMessage(it))
                        }
                    } finally {
                        // Finally runs on cancellation too, so this also logs a teardown caused by
                        // leaving STARTED.
                        logger.i { "Canceling subscriptions" }
                    }
                }

                launch {
                    val logger = Logger.withTag("LaunchChangeMonitor")

                    logger.i { "Launching change monitor on $userId" }
                    changeMonitor.monitorChanges(accountId, userId)
                }

                launch {
                    Logger.i { "Launching network monitor" }
                    networkMonitor.start()
                }

                launch {
                    // The status values are only logged; nothing else reacts to them.
                    supabaseClient.realtime.status
                        .collect {
                            Logger.i { "Realtime status: $it" }
                        }
                }
            }
        }
    }
}
