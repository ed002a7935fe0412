/*
 * Builds a view model that exposes buyers as a paged flow for one session id, loaded 20 per page
 * and cached in the view model's scope so later collectors reuse pages already loaded. A nested
 * factory resolves its two providers on each invoke and passes the account id's value in as that
 * session id.
 */
package com.dortano.compose.screens.buyerselect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.dortano.core.data.BuyerRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Buyer
import dev.zacsweers.metro.Provider
import kotlinx.coroutines.flow.Flow

@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
class SessionHistoryViewModel private constructor(
    repository: BuyerRepository,
    private val sessionId: kotlin.uuid.Uuid
) : ViewModel() {

    /**
     * Paging data for buyers, cached in the view model's scope.
     */
    val pagingData: Flow<PagingData<Buyer>> =
        repository.buyersPaging(sessionId, 20)
            .cachedIn(viewModelScope)

    /**
     * Holds providers rather than values, so the repository and account id are fetched anew every
     * time invoke runs.
     */
    class SessionHistoryViewModelFactory private constructor(
        private val dataSourceProvider: Provider<BuyerRepository>,
        private val accountIdProvider: Provider<AccountId>
    ) : dev.zacsweers.metro.internal.Factory<SessionHistoryViewModel> {
        override fun invoke() = create(
            dataSourceProvider(),
            accountIdProvider().value
        )

        companion object {
            fun create(
                dataSourceProvider: Provider<BuyerRepository>,
                accountIdProvider: Provider<AccountId>
            ) = SessionHistoryViewModelFactory(
                dataSourceProvider,
                accountIdProvider
            )

            // This is the only route to the view model's private constructor; the other create
            // builds the factory itself.
            fun create(
                dataSource: BuyerRepository,
                sessionId: kotlin.uuid.Uuid
            ) = SessionHistoryViewModel(dataSource, sessionId)
        }
    }
}
