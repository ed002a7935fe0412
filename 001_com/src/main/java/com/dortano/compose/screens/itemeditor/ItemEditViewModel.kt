/*
 * Holds the editing state for one item and turns editor input into guarded writes through
 * repositories and use cases. The item is observed by its id and shared as a StateFlow, and the
 * ticket and open-state flows follow whichever ticket the current item belongs to, falling back to
 * null or false while no item is present. Each setter checks its value at call time, then launches
 * a coroutine that re-reads the item and isEditable when it runs. A null item is reported as
 * deleted, and a closed ticket drops the edit without a message. Instances come from
 * FactoryBuilder, which resolves every dependency from its providers when create is called with an
 * item id.
 */
package com.dortano.compose.screens.itemeditor

import com.dortano.compose.util.textMessage
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.core.domain.usecase.AttachFileUseCase
import com.dortano.core.domain.usecase.ChangeItemPriceUseCase
import com.dortano.core.domain.usecase.MoveItemUseCase
import com.dortano.core.domain.usecase.UpdateGrossWeightUseCase
import com.dortano.core.domain.usecase.UpdateTareWeightUseCase
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.AdjustmentRepository
import com.dortano.core.data.CommodityFilterSource
import com.dortano.core.data.TicketRepository2
import com.dortano.core.data.TicketRepository3
import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity
import com.dortano.core.model.Item
import com.dortano.core.model.Ticket
import com.dortano.core.model.UserId
import com.dortano.core.model.validation.WeightValidator
import com.dortano.core.print.ItemPrintJob
import com.dortano.compose.print.PrintQueueApi as PrintController
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.loadAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.io.files.Path
import kotlin.uuid.Uuid

/**
 * The transformLatest calls in uiState and isEditable are experimental coroutines API, so the
 * opt-in covers the whole class.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ItemEditViewModel private constructor(
    adjustmentRepository: AdjustmentRepository,
    commodityFilterSource: CommodityFilterSource,
    accessChecker: AccessChecker,
    private val itemRepository: TicketRepository2,
    private val printerRepository: TicketRepository3,
    private val accountRepository: AccountRepository,
    private val moveItemUseCase: MoveItemUseCase,
    private val updateGrossWeightUseCase: UpdateGrossWeightUseCase,
    private val updateTareWeightUseCase: UpdateTareWeightUseCase,
    private val attachFileUseCase: AttachFileUseCase,
    private val changePriceUseCase: ChangeItemPriceUseCase,
    private val messenger: MessageSink,
    private val printController: PrintController,
    private val scope: CoroutineScope,
    private val accountId: Uuid,
    private val ownerId: Uuid,
    private val itemId: Uuid,
) : ViewModel() {
    /**
     * One tag is shared by the gross-weight trace, the failures caught in launchEdit and the
     * missing-item error in printItem.
     */
    private val logger = Logger.withTag("ItemEditViewModel")

    /**
     * Eager sharing starts collecting when the view model is built, so setters read item.value
     * without collecting themselves. The value is null until the first item arrives and whenever
     * the upstream yields null, and the setters treat both cases as a deleted item.
     */
    val item: StateFlow<Item?> = itemRepository
        .observeItem(itemId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * transformLatest cancels the previous observeTicket subscription each time item emits a new
     * value. Because StateFlow only emits values unequal to the last one, any change to the item
     * restarts the subscription, even with the same ticketId. Without stateIn, every collector
     * runs its own observeTicket chain.
     */
    val uiState: Flow<Ticket?> = item.transformLatest { current ->
        if (current == null) emit(null) else emitAll(printerRepository.observeTicket(current.ticketId))
    }

    /**
     * Scoped to the account id fixed at construction and shared eagerly. It holds an empty list
     * until the repository emits, so an empty list alone does not mean no categories exist.
     */
    val adjustments: StateFlow<List<Category>> = adjustmentRepository
        .observeAll(accountId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Same pattern as adjustments: account-scoped, eager, and empty until the first emission.
     */
    val photos: StateFlow<List<Commodity>> = commodityFilterSource
        .observeCommodities(accountId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Gates every edit of the item; `false` until the first value arrives.
     */
    val isEditable: StateFlow<Boolean> = item.transformLatest { current ->
        if (current == null) emit(false) else emitAll(printerRepository.observeIsOpen(current.ticketId))
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Whether the signed-in user passes [accessChecker]; `false` until the first value arrives.
     */
    val isAuthorized: StateFlow<Boolean> = accessChecker
        .observeAccess(ownerId)
        .map { it == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * The check reads the cached flag, so a call before the open state has arrived saves nothing
     * and shows no message. Being suspend, it lets the caller wait for the write.
     */
    suspend fun save() {
        if (isEditable.value) itemRepository.saveItem(ownerId, itemId)
    }

    /**
     * A null commodity passes a null id to the move use case. This edit does not go through
     * launchEdit, so exceptions from the use case are not turned into messages.
     */
    fun setCommodity(commodity: Commodity?) {
        viewModelScope.launch {
            // The null check comes before the editability check, so a deleted item is reported
            // even when its ticket is closed. The whole snapshot is passed on, not just itemId.
            val current = item.value ?: return@launch showItemDeleted()
            if (!isEditable.value) return@launch
            moveItemUseCase.execute(accountId, ownerId, current, commodity?.id)
        }
    }

    fun setGrossWeight(weight: Weight?) {
        // Validation runs synchronously, so a rejected weight shows its message at once and no
        // coroutine is launched.
        if (!WeightValidator.isValidWeight(weight)) {
            showOutOfRange("Gross weight")
            return
        }
        launchEdit("Gross weight") {
            // Logs both values as they are when the coroutine runs, which can differ from when
            // setGrossWeight was called.
            logger.d { "Item: ${item.value} isEditable: ${isEditable.value}" }
            val current = item.value ?: return@launchEdit showItemDeleted()
            if (!isEditable.value) return@launchEdit
            // The item id comes from the constructor and the ticket id from the snapshot read just
            // above.
            updateGrossWeightUseCase.execute(accountId, ownerId, itemId, current.ticketId, weight)
        }
    }

    fun setTareWeight(weight: Weight?) {
        // Same flow as setGrossWeight, but without the debug trace.
        if (!WeightValidator.isValidWeight(weight)) {
            showOutOfRange("Tare weight")
            return
        }
        launchEdit("Tare weight") {
            val current = item.value ?: return@launchEdit showItemDeleted()
            if (!isEditable.value) return@launchEdit
            updateTareWeightUseCase.execute(accountId, ownerId, itemId, current.ticketId, weight)
        }
    }

    /**
     * A `null` value skips the range check and is passed on as is.
     */
    fun setContamination(percentage: Percentage?) {
        // Both bounds are inclusive. A value above Percentage.MAX fails the check, shows the fixed
        // message and launches nothing.
        val valid = percentage == null ||
            (percentage >= Percentage.MIN && percentage <= Percentage.MAX)
        if (!valid) {
            messenger.show(textMessage("Contamination must be between 0 and 100"))
            return
        }
        launchEdit("Contamination") {
            // Only presence is checked here. The update is keyed by ownerId and itemId, so the
            // snapshot itself is not needed.
            if (item.value == null) return@launchEdit showItemDeleted()
            if (!isEditable.value) return@launchEdit
            itemRepository.updateContamination(ownerId, itemId, percentage)
        }
    }

    /**
     * Stores [price] and then records a manual-price audit entry for the item's ticket.
     */
    fun setPrice(price: Price?) {
        // Prices are checked by WeightValidator.isValidPrice, the same validator object used for
        // weights.
        if (!WeightValidator.isValidPrice(price)) {
            showOutOfRange("Price")
            return
        }
        launchEdit("Price") {
            val snap = item.value ?: return@launchEdit showItemDeleted()
            if (!isEditable.value) return@launchEdit
            // The price is written before the audit entry. If updatePrice throws
            // ArithmeticException or IllegalArgumentException, launchEdit catches it and execute
            // never runs, so no audit entry is recorded.
            itemRepository.updatePrice(ownerId, itemId, price, true)
            // The ticket id comes from the snapshot taken before the write, not from a re-read
            // item.
            changePriceUseCase.execute(accountId, snap.ticketId, AuditReason.MANUAL_PRICE, ownerId)
        }
    }

    fun setDeduction(weight: Weight?) {
        // Deduction uses the weight rule. Unlike the gross and tare weights, it is written
        // directly through the repository rather than a use case.
        if (!WeightValidator.isValidWeight(weight)) {
            showOutOfRange("Deduction")
            return
        }
        launchEdit("Deduction") {
            // The null check only decides whether to show the deleted message; the update itself
            // is keyed by ids.
            if (item.value == null) return@launchEdit showItemDeleted()
            if (!isEditable.value) return@launchEdit
            itemRepository.updateDeduction(ownerId, itemId, weight)
        }
    }

    /**
     * Runs an editor save; arithmetic and argument failures are logged and reported as out of range for [name].
     */
    private fun launchEdit(name: String, block: suspend () -> Unit) {
        // Only the two listed exception types are caught. CancellationException is an
        // IllegalStateException, so it passes through and cancellation still works; any other
        // failure is left to viewModelScope.
        viewModelScope.launch {
            try {
                block()
            } catch (e: ArithmeticException) {
                logger.w(e) { "Amount not representable while saving $name" }
                showOutOfRange(name)
            } catch (e: IllegalArgumentException) {
                logger.w(e) { "Rejected value while saving $name" }
                showOutOfRange(name)
            }
        }
    }

    /**
     * For example, showOutOfRange("Tare weight") shows "Tare weight is out of range". The same
     * helper serves both synchronous validation and the exceptions caught in launchEdit.
     */
    private fun showOutOfRange(name: String) {
        messenger.show(textMessage("$name is out of range"))
    }

    /**
     * Only editability is checked, not whether the item exists, so no deleted message can come
     * from here. A null text is passed to the repository as is.
     */
    fun setNote(text: String?) {
        viewModelScope.launch {
            if (!isEditable.value) return@launch
            itemRepository.updateNote(ownerId, itemId, text)
        }
    }

    /**
     * Saves [path] to the item's file store. Launched in [scope] rather than [viewModelScope].
     */
    fun attachFile(path: Path, name: String) {
        // isEditable is read at call time, before launching, unlike the setters, which read it
        // inside their coroutine. A false value returns with no message.
        if (!isEditable.value) return
        scope.launch { attachFileUseCase.execute(accountId, ownerId, itemId, name, path) }
    }

    /**
     * Prints this item on its own. Does nothing when no account could be loaded.
     */
    fun printItem() {
        // The snapshot is read before loadAccount suspends. If loading fails, the function returns
        // before the snapshot is looked at; a missing item is only logged, not shown to the user.
        viewModelScope.launch {
            val snap = item.value
            val printer = loadAccount(accountRepository, accountId, messenger) ?: return@launch
            if (snap != null) {
                printController.enqueue(ItemPrintJob(snap, printer))
            } else {
                logger.e { "printItem(): Item not found" }
            }
        }
    }

    /**
     * Shared by every setter that finds item.value null.
     */
    private fun showItemDeleted() {
        messenger.show(textMessage("This item has been deleted"))
    }

    /**
     * Wraps caller-supplied text with textMessage and hands it to the same sink used for
     * validation messages.
     */
    fun showMessage(text: String) {
        messenger.show(textMessage(text))
    }

    /**
     * The assisted factory takes only the item id; everything else comes from FactoryBuilder.
     */
    interface Factory : dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory {
        fun create(itemId: Uuid): ItemEditViewModel

        class FactoryImpl private constructor(
            private val factoryBuilder: ItemEditViewModel.FactoryBuilder,
        ) : Factory {
            /**
             * Delegates without adding logic, so each call yields a fresh view model from the
             * builder.
             */
            override fun create(itemId: Uuid): ItemEditViewModel {
                return factoryBuilder.create(itemId)
            }

            companion object {
                /**
                 * Builds one FactoryImpl around the given builder and wraps it in InstanceFactory
                 * as the Provider for Factory.
                 */
                @JvmStatic
                fun provider(factoryBuilder: ItemEditViewModel.FactoryBuilder): dev.zacsweers.metro.Provider<Factory> =
                    dev.zacsweers.metro.internal.InstanceFactory(FactoryImpl(factoryBuilder))
            }
        }
    }

    /**
     * Keeps providers rather than resolved objects, so dependencies are looked up on each create
     * call, not when the builder is made.
     */
    class FactoryBuilder private constructor(
        private val adjustmentRepository: dev.zacsweers.metro.Provider<AdjustmentRepository>,
        private val commodityFilterSource: dev.zacsweers.metro.Provider<CommodityFilterSource>,
        private val accessChecker: dev.zacsweers.metro.Provider<AccessChecker>,
        private val itemRepository: dev.zacsweers.metro.Provider<TicketRepository2>,
        private val printerRepository: dev.zacsweers.metro.Provider<TicketRepository3>,
        private val accountRepository: dev.zacsweers.metro.Provider<AccountRepository>,
        private val moveItemUseCase: dev.zacsweers.metro.Provider<MoveItemUseCase>,
        private val updateGrossWeightUseCase: dev.zacsweers.metro.Provider<UpdateGrossWeightUseCase>,
        private val updateTareWeightUseCase: dev.zacsweers.metro.Provider<UpdateTareWeightUseCase>,
        private val attachFileUseCase: dev.zacsweers.metro.Provider<AttachFileUseCase>,
        private val changePriceUseCase: dev.zacsweers.metro.Provider<ChangeItemPriceUseCase>,
        private val messenger: dev.zacsweers.metro.Provider<MessageSink>,
        private val printController: dev.zacsweers.metro.Provider<PrintController>,
        private val scope: dev.zacsweers.metro.Provider<CoroutineScope>,
        private val accountIdProvider: dev.zacsweers.metro.Provider<AccountId>,
        private val userIdProvider: dev.zacsweers.metro.Provider<UserId>,
    ) {
        /**
         * Every provider is invoked anew on each call. The account and user ids are unwrapped
         * through value at this point, so a view model keeps the ids it was created with for its
         * whole life.
         */
        fun create(itemId: Uuid): ItemEditViewModel =
            newInstance(
                adjustmentRepository = adjustmentRepository.invoke(),
                commodityFilterSource = commodityFilterSource.invoke(),
                accessChecker = accessChecker.invoke(),
                itemRepository = itemRepository.invoke(),
                printerRepository = printerRepository.invoke(),
                accountRepository = accountRepository.invoke(),
                moveItemUseCase = moveItemUseCase.invoke(),
                updateGrossWeightUseCase = updateGrossWeightUseCase.invoke(),
                updateTareWeightUseCase = updateTareWeightUseCase.invoke(),
                attachFileUseCase = attachFileUseCase.invoke(),
                changePriceUseCase = changePriceUseCase.invoke(),
                messenger = messenger.invoke(),
                printController = printController.invoke(),
                scope = scope.invoke(),
                accountId = accountIdProvider.invoke().value,
                ownerId = userIdProvider.invoke().value,
                itemId = itemId,
            )

        /**
         * fromProviders only forwards its arguments, in the same order, to the private
         * constructor.
         */
        companion object {
            @JvmStatic
            fun fromProviders(
                adjustmentRepository: dev.zacsweers.metro.Provider<AdjustmentRepository>,
                commodityFilterSource: dev.zacsweers.metro.Provider<CommodityFilterSource>,
                accessChecker: dev.zacsweers.metro.Provider<AccessChecker>,
                itemRepository: dev.zacsweers.metro.Provider<TicketRepository2>,
                printerRepository: dev.zacsweers.metro.Provider<TicketRepository3>,
                accountRepository: dev.zacsweers.metro.Provider<AccountRepository>,
                moveItemUseCase: dev.zacsweers.metro.Provider<MoveItemUseCase>,
                updateGrossWeightUseCase: dev.zacsweers.metro.Provider<UpdateGrossWeightUseCase>,
                updateTareWeightUseCase: dev.zacsweers.metro.Provider<UpdateTareWeightUseCase>,
                attachFileUseCase: dev.zacsweers.metro.Provider<AttachFileUseCase>,
                changePriceUseCase: dev.zacsweers.metro.Provider<ChangeItemPriceUseCase>,
                messenger: dev.zacsweers.metro.Provider<MessageSink>,
                printController: dev.zacsweers.metro.Provider<PrintController>,
                scope: dev.zacsweers.metro.Provider<CoroutineScope>,
                accountIdProvider: dev.zacsweers.metro.Provider<AccountId>,
                userIdProvider: dev.zacsweers.metro.Provider<UserId>,
            ): FactoryBuilder =
                FactoryBuilder(
                    adjustmentRepository,
                    commodityFilterSource,
                    accessChecker,
                    itemRepository,
                    printerRepository,
                    accountRepository,
                    moveItemUseCase,
                    updateGrossWeightUseCase,
                    updateTareWeightUseCase,
                    attachFileUseCase,
                    changePriceUseCase,
                    messenger,
                    printController,
                    scope,
                    accountIdProvider,
                    userIdProvider,
                )

            // The view model's constructor is private, and this is where it is called. Arguments
            // go through positionally, so their order must match the constructor's parameter list.
            @JvmStatic
            fun newInstance(
                adjustmentRepository: AdjustmentRepository,
                commodityFilterSource: CommodityFilterSource,
                accessChecker: AccessChecker,
                itemRepository: TicketRepository2,
                printerRepository: TicketRepository3,
                accountRepository: AccountRepository,
                moveItemUseCase: MoveItemUseCase,
                updateGrossWeightUseCase: UpdateGrossWeightUseCase,
                updateTareWeightUseCase: UpdateTareWeightUseCase,
                attachFileUseCase: AttachFileUseCase,
                changePriceUseCase: ChangeItemPriceUseCase,
                messenger: MessageSink,
                printController: PrintController,
                scope: CoroutineScope,
                accountId: Uuid,
                ownerId: Uuid,
                itemId: Uuid,
            ): ItemEditViewModel =
                ItemEditViewModel(
                    adjustmentRepository,
                    commodityFilterSource,
                    accessChecker,
                    itemRepository,
                    printerRepository,
                    accountRepository,
                    moveItemUseCase,
                    updateGrossWeightUseCase,
                    updateTareWeightUseCase,
                    attachFileUseCase,
                    changePriceUseCase,
                    messenger,
                    printController,
                    scope,
                    accountId,
                    ownerId,
                    itemId,
                )
        }
    }
}
