/*
 * Builds CommodityListViewModel instances for dependency injection. Each invoke pulls values from
 * the three providers and hands them to createViewModel, which only calls the constructor. Because
 * the constructor is private, factories come only from createFactory.
 */
package com.dortano.compose.screens.commoditylist

import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.model.AccountId
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.internal.Factory
import kotlin.uuid.Uuid

public class CommodityListViewModelFactory private constructor(
    private val repositoryProvider: Provider<AdjustmentRepository>,
    private val storeProvider: Provider<CommodityFilterSource>,
    private val accountIdProvider: Provider<AccountId>
) : Factory<CommodityListViewModel> {
    /**
     * The account id's wrapped Uuid becomes the view model's listId; the providers are read again
     * on every call, so each instance gets their current values.
     */
    override operator fun invoke(): CommodityListViewModel = createViewModel(
        repositoryProvider(),
        storeProvider(),
        accountIdProvider().value
    )

    public companion object {
        @JvmStatic
        public fun createFactory(
            repositoryProvider: Provider<AdjustmentRepository>,
            storeProvider: Provider<CommodityFilterSource>,
            accountIdProvider: Provider<AccountId>
        ): CommodityListViewModelFactory = CommodityListViewModelFactory(
            repositoryProvider,
            storeProvider,
            accountIdProvider
        )

        // Takes resolved dependencies instead of providers, so it can build a view model without a
        // factory instance.
        @JvmStatic
        public fun createViewModel(
            adjustmentRepository: AdjustmentRepository,
            commodityFilterSource: CommodityFilterSource,
            listId: Uuid
        ): CommodityListViewModel = CommodityListViewModel(
            adjustmentRepository,
            commodityFilterSource,
            listId
        )
    }
}
