/*
 * Backs a prices screen by holding the selected price list, category and search query as flows,
 * and deriving commodity and price-item lists from them. On construction it looks up the user's
 * set-price permission and the account's default price list, and it keeps priceListItems
 * collected. savePrice and refreshPrices use compareAndSet on the saving and syncing flags so that
 * a call made while one is running is dropped. sync builds a receipt print job from the account,
 * the loaded variables, category names and the current filtered items. Outcomes and failures are
 * reported through messages.
 */
package com.dortano.compose.screens.prices

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.default_price_list_missing
import com.dortano.compose.generated.resources.price_list_created
import com.dortano.compose.generated.resources.price_list_not_created
import com.dortano.compose.generated.resources.prices_not_loaded
import com.dortano.compose.print.PrintQueueApi as PrintController
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.loadAccount
import com.dortano.compose.util.resourceMessage
import com.dortano.compose.util.textMessage
import com.dortano.core.common.util.combineTransformPair
import com.dortano.core.common.util.combineTransformTriple
import com.dortano.core.common.value.PriceVariableValue
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.PriceVariableRepository
import com.dortano.core.data.ProfileRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.DocumentType
import com.dortano.core.model.Permission
import com.dortano.core.model.SaveResult
import com.dortano.core.model.UserId
import com.dortano.core.model.price.PriceListId
import com.dortano.core.model.price.PriceListItemSave
import com.dortano.core.model.price.PriceListItemSaveRequest
import com.dortano.core.model.price.PriceTierSave
import com.dortano.compose.screens.prices.PrintReceiptJob
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.uuid.Uuid

/**
 * Every dependency comes in through the injected constructor. accountId and userId scope every
 * repository query and the permission lookup.
 */
@Inject
class PricesViewModel(
    adjustmentRepository: AdjustmentRepository,
    private val dataSource: CommodityFilterSource,
    private val messages: MessageSink,
    private val printer: PrintController,
    private val priceListRepository: ProfileRepository,
    variableRepository: PriceVariableRepository,
    private val accountRepository: AccountRepository,
    accessChecker: AccessChecker,
    private val accountId: AccountId,
    private val userId: UserId,
) : ViewModel() {
    private val logger = Logger.withTag("PricesViewModel")

    /**
     * Compose snapshot state, so composables that read canSetPrice recompose when the permission
     * check in init changes it.
     */
    private val setPriceAllowed = mutableStateOf(false)
    val canSetPrice: Boolean get() = setPriceAllowed.value

    /**
     * Read once in sync to map category ids to names for the printed receipt.
     */
    val categories = adjustmentRepository.categories(accountId.value)

    /**
     * A null category is passed unchanged to both dataSource.commodities and priceItems.
     */
    private val _categoryId = MutableStateFlow<CategoryId?>(null)
    private val categoryId = _categoryId.asStateFlow()

    private val _query = MutableStateFlow("")
    private val query = _query.asStateFlow()

    val priceListItems = priceListRepository.priceLists(accountId.value)

    // Stays null until the variables have been loaded
    val variables = variableRepository.variables(accountId.value)
        .map { list -> list.associate { it.name to it.value } }
        .stateIn<Map<String, PriceVariableValue>?>(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Set by selectPriceList, by createPriceListSuspend when nothing is selected yet, and by the
     * default-list lookup in init.
     */
    internal val _selectedPriceList = MutableStateFlow<PriceListId?>(null)
    val selectedPriceList = _selectedPriceList.asStateFlow()

    /**
     * Becomes true only when the default lookup succeeds with no id while nothing is selected.
     * sync then shows default_price_list_missing instead of prices_not_loaded.
     */
    internal val _defaultChecked = MutableStateFlow(false)
    val defaultChecked = _defaultChecked.asStateFlow()

    private val _syncing = MutableStateFlow(false)
    val syncing = _syncing.asStateFlow()

    /**
     * Each new category/query pair re-emits everything from dataSource.commodities for that pair.
     */
    val categoryItems = combineTransformPair(categoryId, query) { selectedCategory, searchQuery ->
        emitAll(dataSource.commodities(selectedCategory, searchQuery))
    }

    /**
     * While no price list is selected, the block emits nothing. For example, with
     * selectedPriceList null, a change of query or category produces no items.
     */
    val filteredPriceItems = combineTransformTriple(
        selectedPriceList, categoryId, query,
    ) { priceListId, selectedCategory, searchQuery ->
        if (priceListId != null) {
            emitAll(priceListRepository.priceItems(searchQuery, selectedCategory, priceListId))
        }
    }.onEach {
        logger.d { "PriceListItem: $it" }
    }

    private val _saving = MutableStateFlow(false)
    val saving = _saving.asStateFlow()

    private fun setCanSetPrice(value: Boolean) {
        setPriceAllowed.value = value
    }

    fun setQuery(query: String) {
        _query.value = query
    }

    fun selectPriceList(id: Uuid) {
        _selectedPriceList.value = PriceListId(id)
    }

    fun createPriceList(name: String) {
        viewModelScope.launch {
            createPriceListSuspend(name, isDefault = false)
        }
    }

    /**
     * A new list is selected only if none was selected before, which avoids replacing the user's
     * choice. In that case defaultChecked is cleared because a list now exists. Any non-Success
     * result counts as a failure.
     */
    private suspend fun createPriceListSuspend(name: String, isDefault: Boolean) {
        when (val result = priceListRepository.createPriceList(accountId.value, name, isDefault)) {
            is SaveResult.Success -> {
                if (_selectedPriceList.value == null) {
                    _selectedPriceList.value = result.value
                    _defaultChecked.value = false
                }
                messages.show(resourceMessage(Res.string.price_list_created))
            }

            else -> {
                messages.show(resourceMessage(Res.string.price_list_not_created))
            }
        }
    }

    fun savePrice(request: PriceListItemSaveRequest, onSaved: () -> Unit) {
        // A second call while a save is in flight returns at once, and its onSaved is never
        // called.
        if (!_saving.compareAndSet(false, true)) return
        viewModelScope.launch {
            try {
                val priceListItemSave = PriceListItemSave(
                    id = request.id,
                    accountId = accountId,
                    commodityId = request.commodityId,
                    priceListId = request.priceListId,
                    effectiveDate = request.effectiveDate,
                    pricingUnit = request.pricingUnit,
                )
                // Each tier takes request.id as its priceListItemId, so the tiers attach to the
                // item saved with them.
                val priceTiers = request.tiers.map {
                    PriceTierSave(
                        priceListItemId = request.id,
                        accountId = accountId,
                        minWeight = it.minWeight,
                        maxWeight = it.maxWeight,
                        formula = it.formula,
                    )
                }
                // onSaved runs only on Success. Network and server errors only show a message, so
                // the caller's UI stays as it was.
                when (val result = priceListRepository.savePriceListItem(priceListItemSave, priceTiers)) {
                    is SaveResult.Success -> onSaved()
                    is SaveResult.NetworkError -> messages.show(
                        textMessage("Network error: the price wasn't saved")
                    )

                    is SaveResult.ServerError -> messages.show(
                        textMessage("The price wasn't saved: ${result.message}")
                    )
                }
            } finally {
                // Inside finally so that an exception or cancellation still releases the guard for
                // the next save.
                _saving.value = false
            }
        }
    }

    fun sync() {
        viewModelScope.launch {
            // The id is read once here. With none selected, the message depends on whether the
            // default lookup found no default list.
            val priceListId = _selectedPriceList.value
            if (priceListId == null) {
                val message = if (_defaultChecked.value) {
                    Res.string.default_price_list_missing
                } else {
                    Res.string.prices_not_loaded
                }
                messages.show(resourceMessage(message))
                return@launch
            }
            // Returns without printing when the account can't be loaded.
            val account = loadAccount(accountRepository, accountId.value, messages) ?: return@launch
            // Waits for the first non-null variables map. A null result means the timeout elapsed
            // before the variables loaded.
            val priceVariables = withTimeoutOrNull(timeout) {
                variables.filterNotNull().first()
            }
            if (priceVariables == null) {
                messages.show(resourceMessage(Res.string.prices_not_loaded))
                return@launch
            }
            // Only the first emitted category list is used, turned into an id-to-name map.
            val categoryNames = categories.first().associate {
                it.id to it.name
            }
            // A price list is selected at this point, so the filtered flow can emit. The current
            // filter produces the items snapshot that gets printed.
            val items = filteredPriceItems.first()
            printer.enqueue(
                PrintReceiptJob(
                    account = account,
                    priceListItems = items,
                    variables = priceVariables,
                    categories = categoryNames,
                    type = DocumentType.RECEIPT,
                )
            )
        }
    }

    /**
     * Creates a default price list with an empty name. The syncing flag drops overlapping calls
     * and is reset in finally.
     */
    fun refreshPrices() {
        if (!_syncing.compareAndSet(false, true)) return
        viewModelScope.launch {
            try {
                createPriceListSuspend(name = "", isDefault = true)
            } finally {
                _syncing.value = false
            }
        }
    }

    /**
     * The three coroutines run concurrently, so the default-list result and a user's
     * selectPriceList can arrive in either order.
     */
    init {
        viewModelScope.launch {
            // With no profile, setPriceAllowed keeps its initial false value.
            accessChecker.profile(userId)?.let {
                setCanSetPrice(it.hasPermission(Permission.SET_PRICE))
            }
        }
        viewModelScope.launch {
            // A returned default id replaces any current selection. A null id only marks
            // defaultChecked, and only when nothing is selected yet.
            when (val result = priceListRepository.defaultPriceList(accountId.value)) {
                is SaveResult.NetworkError -> messages.show(textMessage("Network error getting default price list"))
                is SaveResult.Success -> {
                    val id = result.value
                    if (id != null) {
                        _selectedPriceList.value = id
                    } else if (_selectedPriceList.value == null) {
                        _defaultChecked.value = true
                    }
                }

                is SaveResult.ServerError ->
                    messages.show(textMessage("Server error getting default price list: ${result.message}"))
            }
        }
        viewModelScope.launch {
            // Collects and discards every emission for as long as viewModelScope is active.
            priceListItems.collect {}
        }
    }
}
