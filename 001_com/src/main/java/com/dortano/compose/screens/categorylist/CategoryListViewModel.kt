/*
 * Exposes the stream of categories for one account, fetched from the repository when the view
 * model is built. The nested factory pulls the repository and AccountId from Metro providers and
 * unwraps the AccountId to its raw Uuid before calling the private constructor.
 */
package com.dortano.compose.screens.categorylist

import androidx.lifecycle.ViewModel
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Category
import dev.zacsweers.metro.Provider
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

class CategoryListViewModel private constructor(repository: AdjustmentRepository, accountId: Uuid) : ViewModel() {
    /**
     * Fetched once at construction; collectors subscribe to this flow directly, and the view model
     * keeps no list of its own.
     */
    val categories: Flow<List<Category>> = repository.observeCategories(accountId)

    class Factory private constructor(
        private val repositoryProvider: Provider<AdjustmentRepository>,
        private val accountIdProvider: Provider<AccountId>,
    ) : dev.zacsweers.metro.internal.Factory<CategoryListViewModel> {
        // Asks both providers again on every call, then builds a new view model through the
        // companion invoke.
        override fun invoke() : CategoryListViewModel = invoke(repositoryProvider.invoke(), accountIdProvider.invoke())

        companion object {
            @JvmStatic
            fun newFactory(
                repositoryProvider: Provider<AdjustmentRepository>,
                accountIdProvider: Provider<AccountId>,
            ): Factory = Factory(repositoryProvider, accountIdProvider)

            @JvmStatic
            operator fun invoke(repository: AdjustmentRepository, accountId: AccountId): CategoryListViewModel =
                CategoryListViewModel(repository, accountId.value)
        }
    }
}
