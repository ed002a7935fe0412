/*
 * Exposes inventory data for one account and user: a one-shot flow of per-commodity stock rows,
 * flows of categories, commodities and shipments passed straight from the repositories, and a
 * package list that is queried again whenever the filter state changes. Actions run in
 * viewModelScope and create a package or a shipment. Each then appends a navigation target to a
 * pending list, and the entry stays there until removePendingOperation takes it out.
 */
package com.dortano.compose.screens.inventory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.loadAccount
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AccountRepository2
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.PackageRepository
import com.dortano.core.domain.service.PackageService
import com.dortano.core.domain.service.ShipmentService
import com.dortano.core.model.AccountId
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentPackage
import com.dortano.core.model.UserId
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Inject
class InventoryViewModel(
    private val packageService: PackageService,
    private val packageRepository: CommodityFilterSource,
    private val accountRepository: AccountRepository,
    adjustmentRepository: AdjustmentRepository,
    internal val inventoryRepository: PackageRepository,
    accountRepository2: AccountRepository2,
    private val shipmentService: ShipmentService,
    private val config: MessageSink,
    internal val accountId: AccountId,
    private val userId: UserId,
) : ViewModel() {

    internal val logger = Logger.withTag("InventoryViewModel")

    // --- Inventory commodities ---
    val inventoryItems: Flow<List<InventoryRow>> = flow {
        // The flow is cold, so every collector reads the commodities again and calls getStock once
        // per commodity, one after another. It then emits one list and completes, so later stock
        // changes are not picked up.
        val commodities = packageRepository.getCommodities(accountId)
        val inventoryRows = commodities.map { commodity ->
            val change = packageService.getStock(commodity.id)
            InventoryRow(
                commodityId = commodity.id,
                commodityName = commodity.name,
                looseWeight = change.onHandWeight,
                packagedWeight = change.packagedWeight
            )
        }
        // With no commodities, a single empty list is emitted.
        emit(inventoryRows)
    }

    // --- Categories ---
    val accountItems: Flow<List<Category>> = adjustmentRepository.observeCategories(accountId)

    // --- Commodities ---
    val packages: Flow<List<Commodity>> = packageRepository.observeCommodities(accountId)

    // --- Shipment items ---
    val shipments: Flow<List<Shipment>> = accountRepository2.observeShipments(accountId)

    // --- Filters ---
    private val _filterState = MutableStateFlow(
        PackageFilters(
            setOf(PackageStatus.DRAFT, PackageStatus.UNASSIGNED, PackageStatus.ASSIGNED, PackageStatus.IN_TRANSIT),
            null,
            null
        )
    )
    /**
     * The initial filter selects the DRAFT, UNASSIGNED, ASSIGNED and IN_TRANSIT statuses and
     * leaves the other two fields null.
     */
    val filterState: StateFlow<PackageFilters> = _filterState.asStateFlow()

    fun setFilters(filters: PackageFilters) {
        logger.d { "setFilters: $filters" }
        // A new value re-runs detailItems, and transformLatest cancels the previous
        // observePackages collection before it starts the next one. A value equal to the current
        // one is not re-emitted by the StateFlow, so it causes no new query.
        _filterState.value = filters
    }

    // --- Detail items (filtered) ---
    @OptIn(ExperimentalCoroutinesApi::class)
    val detailItems: Flow<List<ShipmentPackage>> = filterState.transformLatest { filters ->
        emitAll(inventoryRepository.observePackages(accountId, filters))
    }

    // --- Deletion state ---
    private val _pendingOperations = MutableStateFlow<List<NavigationTarget>>(emptyList())
    val pendingOperations: StateFlow<List<NavigationTarget>> = _pendingOperations.asStateFlow()

    fun createDefaultAccount() {
        viewModelScope.launch {
            // If loadAccount yields null, the coroutine returns and no package is created or
            // queued.
            val account = loadAccount(accountRepository, accountId.value, config)
                ?: return@launch

            // The account's defaultUnitOfMeasure is passed as the last createPackage argument, and
            // the third argument is null.
            val address = account.defaultUnitOfMeasure
            val packageId = inventoryRepository.createPackage(
                accountId,
                userId,
                null,
                address
            )
            // update applies its change atomically, so entries added by concurrent launches are
            // not lost.
            _pendingOperations.update { it + NavigationTarget.NavigateToPackage(packageId) }
        }
    }

    fun cancelShipment() {
        viewModelScope.launch {
            // Creates a new shipment for this account and user, then queues navigation to the
            // returned id.
            val shipmentId = shipmentService.createShipment(accountId, userId)
            _pendingOperations.update { it + NavigationTarget.NavigateToShipment(shipmentId) }
        }
    }

    fun removePendingOperation(state: NavigationTarget) {
        // List minus removes only the first matching element, so a target queued twice needs two
        // removals.
        _pendingOperations.update { it - state }
    }
}
