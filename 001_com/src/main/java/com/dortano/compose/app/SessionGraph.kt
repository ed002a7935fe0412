package com.dortano.compose.app

import androidx.lifecycle.ViewModel
import com.dortano.compose.AccountViewModel
import com.dortano.compose.factory.ProviderFactory
import com.dortano.compose.screens.categorylist.CategoryListViewModel
import com.dortano.compose.screens.picture.PictureViewModel
import com.dortano.compose.screens.status.StatusViewModel
import com.dortano.compose.session.ui.DeviceSessionViewModel
import com.dortano.core.data.AdjustmentRepository
import com.dortano.compose.screens.ticket.TicketViewModel
import com.dortano.compose.screens.ticketlist.TicketListViewModel
import com.dortano.compose.screens.scale.ScaleViewModel
import com.dortano.compose.screens.customersearch.CustomerSearchViewModel
import com.dortano.compose.screens.customerview.CustomerViewModel
import com.dortano.compose.screens.customeredit.CustomerEditViewModel
import com.dortano.compose.screens.customermerge.CustomerMergeViewModel
import com.dortano.compose.screens.customerlist.CustomerListViewModel
import com.dortano.compose.screens.vehicleedit.VehicleEditViewModel
import com.dortano.compose.screens.ticketsearch.TicketSearchViewModel
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import dev.zacsweers.metro.Binds
import dev.zacsweers.metro.GraphExtension
import dev.zacsweers.metro.IntoMap
import dev.zacsweers.metro.Provides
import dev.zacsweers.metro.SingleIn
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import dev.zacsweers.metrox.viewmodel.MetroViewModelFactory
import dev.zacsweers.metrox.viewmodel.ViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ViewModelGraph
import dev.zacsweers.metrox.viewmodel.ViewModelKey
import kotlin.reflect.KClass

/** Scope of the graph made per signed-in (account, user) pair. */
abstract class SessionScope private constructor()

/**
 * The per-session graph: binds the signed-in [AccountId] and [UserId] for the view models, which
 * the screens get through [source] (provided as metrox-viewmodel's LocalMetroViewModelFactory).
 */
@GraphExtension(SessionScope::class)
interface SessionGraph : ViewModelGraph {
    val source: MetroViewModelFactory get() = metroViewModelFactory

    @Binds
    @IntoMap
    @ViewModelKey
    val AccountViewModel.bindAccountViewModel: ViewModel

    @Binds
    @IntoMap
    @ViewModelKey
    val TicketListViewModel.bindTicketListViewModel: ViewModel

    @Binds
    @IntoMap
    @ViewModelKey
    val StatusViewModel.bindStatusViewModel: ViewModel

    @Binds
    @IntoMap
    @ViewModelKey
    val PictureViewModel.bindPictureViewModel: ViewModel

    @Binds
    @IntoMap
    @ViewModelKey
    val DeviceSessionViewModel.bindDeviceSessionViewModel: ViewModel

    @Provides
    @IntoMap
    @ViewModelKey(CategoryListViewModel::class)
    fun provideCategoryListViewModel(repository: AdjustmentRepository, accountId: AccountId): ViewModel =
        CategoryListViewModel.Factory(repository, accountId)

    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(TicketViewModel.Factory::class)
    val TicketViewModel.Factory.bindTicketViewModelFactory: ManualViewModelAssistedFactory

    @Binds
    @IntoMap
    @ViewModelKey
    val ScaleViewModel.bindScaleViewModel: ViewModel

    // Customers, vehicles and ticket search
    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(CustomerSearchViewModel.Factory::class)
    val CustomerSearchViewModel.Factory.bindCustomerSearchViewModelFactory: ManualViewModelAssistedFactory

    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(CustomerViewModel.Factory::class)
    val CustomerViewModel.Factory.bindCustomerViewModelFactory: ManualViewModelAssistedFactory

    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(CustomerEditViewModel.ViewModelFactory::class)
    val CustomerEditViewModel.ViewModelFactory.bindCustomerEditViewModelViewModelFactory: ManualViewModelAssistedFactory

    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(CustomerMergeViewModel.Factory::class)
    val CustomerMergeViewModel.Factory.bindCustomerMergeViewModelFactory: ManualViewModelAssistedFactory

    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(CustomerListViewModel.Factory::class)
    val CustomerListViewModel.Factory.bindCustomerListViewModelFactory: ManualViewModelAssistedFactory

    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(VehicleEditViewModel.Factory::class)
    val VehicleEditViewModel.Factory.bindVehicleEditViewModelFactory: ManualViewModelAssistedFactory

    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(TicketSearchViewModel.Factory::class)
    val TicketSearchViewModel.Factory.bindTicketSearchViewModelFactory: ManualViewModelAssistedFactory

    @Provides
    @SingleIn(SessionScope::class)
    fun provideViewModelFactory(
        viewModelProviders: Map<KClass<out ViewModel>, () -> ViewModel>,
        assistedFactoryProviders: Map<KClass<out ViewModel>, () -> ViewModelAssistedFactory>,
        manualAssistedFactoryProviders: Map<KClass<out ManualViewModelAssistedFactory>, () -> ManualViewModelAssistedFactory>,
    ): MetroViewModelFactory =
        ProviderFactory.Provider.createProviderFactory(viewModelProviders, assistedFactoryProviders, manualAssistedFactoryProviders)

    @GraphExtension.Factory
    interface SessionGraphSource {
        fun createSessionGraph(@Provides accountId: AccountId, @Provides userId: UserId): SessionGraph
    }
}
