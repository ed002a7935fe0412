/*
 * Drives a screen for one commodity's inventory by loading the commodity once and then keeping its
 * UI state current from two live flows: the latest package revisions and the latest
 * loose-inventory weight. All screen state sits in one MutableStateFlow that is exposed read-only.
 * Each writer changes only its own fields through update and copy, so the concurrent collectors do
 * not overwrite one another. createPackage queues a navigation event that stays in state until the
 * UI hands it back to removePackage. A nested factory pair builds instances from injected
 * providers plus an inventory id given on each call.
 */
package com.dortano.compose.screens.commodityinventory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.util.loadAccount
import com.dortano.compose.util.MessageSink
import com.dortano.core.common.value.Weight
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.PackageRepository
import com.dortano.core.domain.repository.InventoryRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.UserId
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * The single inventoryId serves as the key for every lookup here, and it is also wrapped as the
 * screen's CommodityId, so commodity and inventory share one identifier.
 */
class CommodityInventoryViewModel(
    private val packageRepository: CommodityFilterSource,
    private val packageService: PackageRepository,
    private val accountRepository: AccountRepository,
    private val inventoryRepository: InventoryRepository,
    private val session: MessageSink,
    private val accountId: AccountId,
    private val userId: UserId,
    private val inventoryId: Uuid,
) : ViewModel() {
    private val logger = Logger.withTag("CommodityInventoryViewModel")
    /**
     * Until the commodity loads, loaded is false and the packages list and loose weight hold empty
     * and zero values. Fields that are not set here keep the defaults of
     * CommodityInventoryUiState.
     */
    private val mutableState = MutableStateFlow(
        CommodityInventoryUiState(
            loaded = false,
            commodityId = CommodityId(inventoryId),
            name = "",
            looseInventory = Weight.zero(),
            packages = emptyList(),
            isVehicle = false,
        ),
    )

    val state = mutableState.asStateFlow()

    init {
        // If get returns null, the coroutine returns early. loaded then stays false and neither
        // flow below is ever collected, so packages stay empty and loose inventory stays zero.
        viewModelScope.launch {
            val commodity = packageRepository.get(inventoryId) ?: return@launch
            mutableState.update { uiState ->
                uiState.copy(
                    loaded = true,
                    commodityId = CommodityId(inventoryId),
                    name = commodity.name,
                    isVehicle = commodity.isVehicle,
                    unitOfMeasure = commodity.unitOfMeasure,
                )
            }
            // Both collectors start only after the commodity lookup succeeds. launchIn ties them
            // to viewModelScope, so they keep running after this coroutine ends and stop when the
            // ViewModel is cleared. Each emission replaces the whole package list.
            packageService.listLatestInventoryRevisions(inventoryId)
                .onEach { packages ->
                    mutableState.update { uiState ->
                        uiState.copy(
                            packages = packages,
                        )
                    }
                }.launchIn(viewModelScope)
            // This collector runs independently of the package one, so neither field waits for the
            // other. Each emission overwrites looseInventory with the latest weight rather than
            // adding to it.
            inventoryRepository
                .getLatest(inventoryId)
                .onEach { update ->
                    mutableState.update { uiState ->
                        uiState.copy(
                            looseInventory = update.weight,
                        )
                    }
                }.launchIn(viewModelScope)
        }
    }

    /**
     * Queues navigation to a newly initiated package. If loadAccount yields null, the coroutine
     * returns with no package initiated and no event added.
     */
    fun createPackage() {
        viewModelScope.launch {
            val account = loadAccount(accountRepository, accountId.value, session)
                ?: return@launch
            // The new package takes the account's default unit of measure, not the commodity's
            // unitOfMeasure held in state.
            val packageId = packageService.initiate(
                accountId = accountId,
                userId = userId,
                inventoryId = inventoryId,
                unitOfMeasure = account.defaultUnitOfMeasure,
            )
            logger.d { "Packaged created: $packageId" }
            // Events build up as a list. Two quick calls queue two separate navigation events, and
            // each stays until removePackage drops it.
            mutableState.update {
                it.copy(events = it.events + InventoryEvent.NavigateToPackage(packageId))
            }
        }
    }

    /**
     * Acknowledges a handled event by dropping every queued entry equal to it. An event that is
     * not in the list leaves the state content unchanged.
     */
    fun removePackage(event: InventoryEvent) {
        mutableState.update {
            it.copy(events = it.events.filterNot { it == event })
        }
    }

    /**
     * Assisted factory that takes only the inventory id at call time. Every other constructor
     * argument comes from the dependency graph.
     */
    fun interface Factory : dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory {
        fun create(inventoryId: Uuid): CommodityInventoryViewModel

        /**
         * The private constructor means instances come only from the companion's create. That
         * create wraps one FactoryImpl in an InstanceFactory, so the provider hands back that same
         * factory each time.
         */
        class FactoryImpl private constructor(private val providedFactories: ProvidedFactories) : Factory {
            override fun create(inventoryId: Uuid) =
                providedFactories.create(inventoryId)

            companion object {
                @JvmStatic
                fun create(
                    providedFactories: ProvidedFactories,
                ): dev.zacsweers.metro.Provider<Factory> =
                    dev.zacsweers.metro.internal.InstanceFactory(FactoryImpl(providedFactories))
            }
        }
    }

    // Resolves the injected dependencies from their providers and adds the per-call inventory id.
    class ProvidedFactories private constructor(
        private val packageRepositoryProvider: dev.zacsweers.metro.Provider<CommodityFilterSource>,
        private val packageServiceProvider: dev.zacsweers.metro.Provider<PackageRepository>,
        private val accountRepositoryProvider: dev.zacsweers.metro.Provider<AccountRepository>,
        private val inventoryRepositoryProvider: dev.zacsweers.metro.Provider<InventoryRepository>,
        private val sessionProvider: dev.zacsweers.metro.Provider<MessageSink>,
        private val accountIdProvider: dev.zacsweers.metro.Provider<AccountId>,
        private val userIdProvider: dev.zacsweers.metro.Provider<UserId>,
    ) {
        /**
         * Each call invokes every provider afresh, so each ViewModel gets whatever the providers
         * return at that moment, paired with the given inventoryId.
         */
        fun create(inventoryId: Uuid): CommodityInventoryViewModel =
            newInstance(
                packageRepository = packageRepositoryProvider.invoke(),
                packageService = packageServiceProvider.invoke(),
                accountRepository = accountRepositoryProvider.invoke(),
                inventoryRepository = inventoryRepositoryProvider.invoke(),
                session = sessionProvider.invoke(),
                accountId = accountIdProvider.invoke(),
                userId = userIdProvider.invoke(),
                inventoryId = inventoryId,
            )

        companion object {
            @JvmStatic
            fun create(
                packageRepositoryProvider: dev.zacsweers.metro.Provider<CommodityFilterSource>,
                packageServiceProvider: dev.zacsweers.metro.Provider<PackageRepository>,
                accountRepositoryProvider: dev.zacsweers.metro.Provider<AccountRepository>,
                inventoryRepositoryProvider: dev.zacsweers.metro.Provider<InventoryRepository>,
                sessionProvider: dev.zacsweers.metro.Provider<MessageSink>,
                accountIdProvider: dev.zacsweers.metro.Provider<AccountId>,
                userIdProvider: dev.zacsweers.metro.Provider<UserId>,
            ): ProvidedFactories =
                ProvidedFactories(
                    packageRepositoryProvider,
                    packageServiceProvider,
                    accountRepositoryProvider,
                    inventoryRepositoryProvider,
                    sessionProvider,
                    accountIdProvider,
                    userIdProvider,
                )

            // Passes each argument straight to the constructor by name. Having it as a plain
            // static entry point lets callers build an instance without going through providers.
            @JvmStatic
            fun newInstance(
                packageRepository: CommodityFilterSource,
                packageService: PackageRepository,
                accountRepository: AccountRepository,
                inventoryRepository: InventoryRepository,
                session: MessageSink,
                accountId: AccountId,
                userId: UserId,
                inventoryId: Uuid,
            ): CommodityInventoryViewModel =
                CommodityInventoryViewModel(
                    packageRepository = packageRepository,
                    packageService = packageService,
                    accountRepository = accountRepository,
                    inventoryRepository = inventoryRepository,
                    session = session,
                    accountId = accountId,
                    userId = userId,
                    inventoryId = inventoryId,
                )
        }
    }
}
