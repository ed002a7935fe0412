/*
 * Adds view model entries to the session graph (SessionScope), each function putting one entry
 * into a map that SessionGraph.provideViewModelFactory turns into the session's
 * MetroViewModelFactory. Entries under ViewModelKey hold something that yields a ready view model,
 * while entries under ManualViewModelAssistedFactoryKey hold a factory the screen later calls with
 * its own arguments. Dependencies arrive as Metro Providers and are passed on to the factory
 * helpers in each view model's file, and invoke() on the result gives the object. AccountId and
 * UserId resolve to the values the session graph was created with.
 */
package com.dortano.compose.app

import androidx.lifecycle.ViewModel
import com.dortano.compose.screens.commodityinventory.CommodityInventoryViewModel
import com.dortano.compose.screens.commoditylist.CommodityListViewModel
import com.dortano.compose.screens.commoditylist.CommodityListViewModelFactory
import com.dortano.compose.screens.inventory.InventoryViewModel
import com.dortano.compose.screens.prices.PricesViewModel
import com.dortano.compose.screens.pricevariables.PriceVariablesViewModel
import com.dortano.compose.screens.quickwordsettings.QuickWordsViewModel
import com.dortano.compose.screens.reconcile.CheckoutViewModel
import com.dortano.compose.util.MessageSink
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.InventoryRepository
import com.dortano.core.data.PackageRepository
import com.dortano.core.data.PriceVariableRepository
import com.dortano.core.data.TicketRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import dev.zacsweers.metro.BindingContainer
import dev.zacsweers.metro.ContributesTo
import dev.zacsweers.metro.IntoMap
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.Provides
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import dev.zacsweers.metrox.viewmodel.ViewModelKey

/** The price, commodity, quick word, inventory and reconciliation view models, through the factories their files hold. */
@BindingContainer
@ContributesTo(SessionScope::class)
object CatalogViewModels {
    /**
     * The view model is injected whole and only upcast to ViewModel; the next two entries work the
     * same way.
     */
    @Provides
    @IntoMap
    @ViewModelKey(PricesViewModel::class)
    fun pricesViewModel(viewModel: PricesViewModel): ViewModel = viewModel

    @Provides
    @IntoMap
    @ViewModelKey(QuickWordsViewModel::class)
    fun quickWordsViewModel(viewModel: QuickWordsViewModel): ViewModel = viewModel

    @Provides
    @IntoMap
    @ViewModelKey(InventoryViewModel::class)
    fun inventoryViewModel(viewModel: InventoryViewModel): ViewModel = viewModel

    /**
     * The graph passes providers rather than built objects, and the factory from
     * PriceVariablesViewModel's file combines them. invoke() on that factory yields the view
     * model, so each run of the map entry builds one from the session's bindings.
     */
    @Provides
    @IntoMap
    @ViewModelKey(PriceVariablesViewModel::class)
    fun priceVariablesViewModel(
        repository: Provider<PriceVariableRepository>,
        messageSink: Provider<MessageSink>,
        accessChecker: Provider<AccessChecker>,
        accountId: Provider<AccountId>,
        userId: Provider<UserId>,
    ): ViewModel = PriceVariablesViewModel.PriceVariablesViewModelFactory.ofProviders(repository, messageSink, accessChecker, accountId, userId).invoke()

    /**
     * createFactory takes the adjustment repository under the name categories, alongside the
     * commodity source and the account id.
     */
    @Provides
    @IntoMap
    @ViewModelKey(CommodityListViewModel::class)
    fun commodityListViewModel(
        categories: Provider<AdjustmentRepository>,
        commodities: Provider<CommodityFilterSource>,
        accountId: Provider<AccountId>,
    ): ViewModel = CommodityListViewModelFactory.createFactory(categories, commodities, accountId).invoke()

    /**
     * Keyed by the assisted factory type, not the view model: the screen looks up
     * CommodityInventoryViewModel.Factory and supplies its per-screen arguments itself. The seven
     * providers are bundled by ProvidedFactories.create, FactoryImpl.create wraps the bundle, and
     * invoke() gives the factory.
     */
    @Provides
    @IntoMap
    @ManualViewModelAssistedFactoryKey(CommodityInventoryViewModel.Factory::class)
    fun commodityInventoryFactory(
        commodities: Provider<CommodityFilterSource>,
        packages: Provider<PackageRepository>,
        accounts: Provider<AccountRepository>,
        inventory: Provider<InventoryRepository>,
        messages: Provider<MessageSink>,
        accountId: Provider<AccountId>,
        userId: Provider<UserId>,
    ): ManualViewModelAssistedFactory = CommodityInventoryViewModel.Factory.FactoryImpl.create(
        CommodityInventoryViewModel.ProvidedFactories.create(commodities, packages, accounts, inventory, messages, accountId, userId),
    ).invoke()

    /**
     * Same shape as the commodity inventory entry, with tickets in place of accounts and messages.
     * The bundle is made by CheckoutViewModel.Dependencies.of and wrapped by
     * FactoryImpl.newFactory.
     */
    @Provides
    @IntoMap
    @ManualViewModelAssistedFactoryKey(CheckoutViewModel.Factory::class)
    fun checkoutFactory(
        commodities: Provider<CommodityFilterSource>,
        packages: Provider<PackageRepository>,
        tickets: Provider<TicketRepository>,
        inventory: Provider<InventoryRepository>,
        accountId: Provider<AccountId>,
        userId: Provider<UserId>,
    ): ManualViewModelAssistedFactory = CheckoutViewModel.Factory.FactoryImpl.newFactory(
        CheckoutViewModel.Dependencies.of(commodities, packages, tickets, inventory, accountId, userId),
    ).invoke()
}
