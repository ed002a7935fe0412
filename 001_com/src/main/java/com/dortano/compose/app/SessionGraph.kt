/*
 * Defines the graph made for one signed-in account and user, and the view model factory the
 * screens draw from. createSessionGraph binds the AccountId and UserId. The view model bindings
 * here, together with those in binding containers contributed to SessionScope, fill three maps
 * keyed by view model class or by assisted factory class. provideViewModelFactory hands those maps
 * to ProviderFactory to build one MetroViewModelFactory per graph. Screens reach it through
 * source, so every view model or factory they ask for is built with this session's ids.
 */
package com.dortano.compose.app

import androidx.lifecycle.ViewModel
import com.dortano.compose.AccountViewModel
import com.dortano.compose.factory.ProviderFactory
import com.dortano.compose.screens.cashdrawer.CashDrawerViewModel
import com.dortano.compose.screens.payment.PaymentViewModel
import com.dortano.compose.screens.signature.SignatureViewModel
import com.dortano.compose.screens.tillstations.TillStationsViewModel
import com.dortano.compose.print.PrintQueueApi
import com.dortano.compose.screens.camera.CameraViewModel
import com.dortano.compose.screens.categorylist.CategoryListViewModel
import com.dortano.compose.screens.itemeditor.ItemEditViewModel
import com.dortano.compose.screens.flow.ItemMoveViewModel
import com.dortano.compose.screens.picture.PictureViewModel
import com.dortano.compose.screens.status.StatusViewModel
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
import com.dortano.compose.session.ui.DeviceSessionViewModel
import com.dortano.compose.util.MessageSink
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.TicketRepository
import com.dortano.core.domain.usecase.AttachFileUseCase
import com.dortano.core.domain.usecase.ChangeItemPriceUseCase
import com.dortano.core.domain.usecase.MoveItemUseCase
import com.dortano.core.domain.usecase.UpdateGrossWeightUseCase
import com.dortano.core.domain.usecase.UpdateTareWeightUseCase
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Binds
import dev.zacsweers.metro.GraphExtension
import dev.zacsweers.metro.IntoMap
import dev.zacsweers.metro.Provider
import dev.zacsweers.metro.Provides
import dev.zacsweers.metro.SingleIn
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactoryKey
import dev.zacsweers.metrox.viewmodel.MetroViewModelFactory
import dev.zacsweers.metrox.viewmodel.ViewModelAssistedFactory
import dev.zacsweers.metrox.viewmodel.ViewModelGraph
import dev.zacsweers.metrox.viewmodel.ViewModelKey
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope

/** Scope of the graph made per signed-in (account, user) pair. */
abstract class SessionScope private constructor()

/**
 * The per-session graph: binds the signed-in [AccountId] and [UserId] for the view models, which
 * the screens get through [source] (provided as metrox-viewmodel's LocalMetroViewModelFactory).
 */
@GraphExtension(SessionScope::class)
interface SessionGraph : ViewModelGraph {
    /**
     * metroViewModelFactory is declared by ViewModelGraph; in this graph the MetroViewModelFactory
     * binding is the one provideViewModelFactory supplies.
     */
    val source: MetroViewModelFactory get() = metroViewModelFactory

    /**
     * Binds adds AccountViewModel to the view model map as the type itself, so the graph has to be
     * able to build it without any argument from the screen. The other Binds properties with
     * ViewModelKey below follow the same rule.
     */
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

    /**
     * Takes plain values rather than providers, so the repository and account id are resolved when
     * this entry runs. CategoryListViewModel.Factory(...) returns the view model itself here.
     */
    @Provides
    @IntoMap
    @ViewModelKey(CategoryListViewModel::class)
    fun provideCategoryListViewModel(repository: AdjustmentRepository, accountId: AccountId): ViewModel =
        CategoryListViewModel.Factory(repository, accountId)

    /**
     * The fifteen providers become sixteen arguments to
     * ItemEditViewModel.FactoryBuilder.fromProviders, with tickets filling two slots, in the order
     * its parameters expect. FactoryImpl.provider wraps the result, and invoke() gives the
     * assisted factory stored under ItemEditViewModel.Factory.
     */
    @Provides
    @IntoMap
    @ManualViewModelAssistedFactoryKey(ItemEditViewModel.Factory::class)
    fun provideItemEditViewModelFactory(
        adjustmentRepository: Provider<AdjustmentRepository>,
        commodityFilterSource: Provider<CommodityFilterSource>,
        accessChecker: Provider<AccessChecker>,
        tickets: Provider<TicketRepository>,
        accountRepository: Provider<AccountRepository>,
        moveItemUseCase: Provider<MoveItemUseCase>,
        updateGrossWeightUseCase: Provider<UpdateGrossWeightUseCase>,
        updateTareWeightUseCase: Provider<UpdateTareWeightUseCase>,
        attachFileUseCase: Provider<AttachFileUseCase>,
        changePriceUseCase: Provider<ChangeItemPriceUseCase>,
        messenger: Provider<MessageSink>,
        printController: Provider<PrintQueueApi>,
        scope: Provider<CoroutineScope>,
        accountId: Provider<AccountId>,
        userId: Provider<UserId>,
    ): ManualViewModelAssistedFactory = ItemEditViewModel.Factory.FactoryImpl.provider(
        ItemEditViewModel.FactoryBuilder.fromProviders(
            adjustmentRepository, commodityFilterSource, accessChecker, tickets, tickets, accountRepository, moveItemUseCase,
            updateGrossWeightUseCase, updateTareWeightUseCase, attachFileUseCase, changePriceUseCase, messenger,
            printController, scope, accountId, userId,
        ),
    ).invoke()

    /**
     * Like the item editor entry, but the Creator bundle is made from tickets (given twice),
     * preferences and the user id. No AccountId is involved.
     */
    @Provides
    @IntoMap
    @ManualViewModelAssistedFactoryKey(ItemMoveViewModel.Factory::class)
    fun provideItemMoveViewModelFactory(
        tickets: Provider<TicketRepository>,
        preferences: Provider<PreferenceManager>,
        userId: Provider<UserId>,
    ): ManualViewModelAssistedFactory =
        ItemMoveViewModel.Factory.Impl.create(ItemMoveViewModel.Creator.create(tickets, tickets, preferences, userId)).invoke()

    /**
     * Binds entries of type ManualViewModelAssistedFactory register an injected factory type as
     * is, keyed by its class, so a screen's request for CameraViewModel.Factory gets this
     * instance. The remaining factory bindings follow the same rule.
     */
    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(CameraViewModel.Factory::class)
    val CameraViewModel.Factory.bindCameraViewModelFactory: ManualViewModelAssistedFactory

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

    /**
     * CustomerEditViewModel and SignatureViewModel name their factory ViewModelFactory rather than
     * Factory. The key must use that same class, or a screen looking up the factory will not find
     * it.
     */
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

    // Paying and finishing a ticket, tills and the cash drawer history
    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(PaymentViewModel.Factory::class)
    val PaymentViewModel.Factory.bindPaymentViewModel: ManualViewModelAssistedFactory

    @Binds
    @IntoMap
    @ManualViewModelAssistedFactoryKey(SignatureViewModel.ViewModelFactory::class)
    val SignatureViewModel.ViewModelFactory.bindSignatureViewModel: ManualViewModelAssistedFactory

    /**
     * Till stations and the cash drawer are bound as view models, not factories, so screens get
     * them without passing arguments.
     */
    @Binds
    @IntoMap
    @ViewModelKey
    val TillStationsViewModel.bindTillStationsViewModel: ViewModel

    @Binds
    @IntoMap
    @ViewModelKey
    val CashDrawerViewModel.bindCashDrawerViewModel: ViewModel

    /**
     * SingleIn makes one factory per session graph, shared by every screen that reads source. The
     * three maps are the IntoMap entries collected from this graph and its contributed containers,
     * so a new session graph gets a new factory built for its own ids.
     */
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
        // The Provides parameters bind the signed-in ids as AccountId and UserId for everything in
        // the graph. Each call makes a fresh graph with its own SessionScope instances, so each
        // (account, user) pair gets its own view model factory.
        fun createSessionGraph(@Provides accountId: AccountId, @Provides userId: UserId): SessionGraph
    }
}
