/*
 * Adds the session graph's entries for the paged carrier list, the buyer session history and the
 * carrier detail screen. The two ViewModelKey entries build their view model from the factories in
 * the view models' own files, each given the session's AccountId. The detail entry is an assisted
 * factory that the screen calls with its own arguments.
 */
package com.dortano.compose.app

import androidx.lifecycle.ViewModel
import com.dortano.compose.screens.buyerselect.SessionHistoryViewModel
import com.dortano.compose.screens.carrierview.DetailViewModel
import com.dortano.compose.screens.paging.PagingViewModel
import com.dortano.core.data.BuyerRepository
import com.dortano.core.data.CarrierRepository
import com.dortano.core.data.ShipmentRepository
import com.dortano.core.model.AccountId
import dev.zacsweers.metro.BindingContainer
import dev.zacsweers.metro.ContributesTo
import dev.zacsweers.metro.IntoMap
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.Provides
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import dev.zacsweers.metrox.viewmodel.ViewModelKey

/** The buyer list, carrier list and carrier view models, through the factories their files hold. */
@BindingContainer
@ContributesTo(SessionScope::class)
object OutboundViewModels {
    /**
     * Each run of this entry builds a fresh PagingViewModel from the carrier repository and
     * account id providers.
     */
    @Provides
    @IntoMap
    @ViewModelKey(PagingViewModel::class)
    fun pagingViewModel(repository: Provider<CarrierRepository>, accountId: Provider<AccountId>): ViewModel =
        PagingViewModel.PagingViewModelFactory.create(repository, accountId).invoke()

    @Provides
    @IntoMap
    @ViewModelKey(SessionHistoryViewModel::class)
    fun buyerSelectViewModel(repository: Provider<BuyerRepository>, accountId: Provider<AccountId>): ViewModel =
        SessionHistoryViewModel.SessionHistoryViewModelFactory.create(repository, accountId).invoke()

    /**
     * No account id here: the detail factory gets only the carrier and shipment repositories.
     * DetailViewModelFactory.create's result is wrapped by FactoryImpl.create before invoke()
     * returns the factory.
     */
    @Provides
    @IntoMap
    @ManualViewModelAssistedFactoryKey(DetailViewModel.Factory::class)
    fun carrierDetailFactory(carriers: Provider<CarrierRepository>, shipments: Provider<ShipmentRepository>): ManualViewModelAssistedFactory =
        DetailViewModel.Factory.FactoryImpl.create(DetailViewModel.DetailViewModelFactory.create(carriers, shipments)).invoke()
}
