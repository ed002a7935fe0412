package com.dortano.compose.screens.categorylist

import androidx.lifecycle.ViewModel
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.Category
import dev.a.a.a_2
import dev.a.a.a.e_2
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

/**
 * Private constructor: instances come only through Factory, which unwraps AccountId to its Uuid.
 */
class CategoryListViewModel private constructor(repository: AdjustmentRepository, accountId: Uuid) : ViewModel() {
    /**
     * Fetched once at construction, so the account stays fixed for this instance.
     */
    val categories: Flow<List<Category>> = repository.observeCategories(accountId)

    class Factory private constructor(
        private val repositoryProvider: a_2<AdjustmentRepository>,
        private val accountIdProvider: a_2<AccountId>,
    ) : e_2<CategoryListViewModel> {
        // Resolves both providers per call, so each call builds a new view model.
        override fun invoke() : CategoryListViewModel = invoke(repositoryProvider.invoke(), accountIdProvider.invoke())

        companion object {
            @JvmStatic
            fun newFactory(
                repositoryProvider: a_2<AdjustmentRepository>,
                accountIdProvider: a_2<AccountId>,
            ): Factory = Factory(repositoryProvider, accountIdProvider)

            @JvmStatic
            operator fun invoke(repository: AdjustmentRepository, accountId: AccountId): CategoryListViewModel =
                CategoryListViewModel(repository, accountId.value)
        }
    }
}
