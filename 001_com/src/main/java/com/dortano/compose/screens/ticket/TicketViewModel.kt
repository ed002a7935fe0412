package com.dortano.compose.screens.ticket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.print.PrintQueueApi as PrintController
import com.dortano.compose.util.SnackbarMessage
import com.dortano.compose.util.textMessage
import com.dortano.core.common.value.Price
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.PictureRepository
import com.dortano.core.data.QuickWordRepository
import com.dortano.core.data.TicketRepository3
import com.dortano.core.leads.lookup.LeadsLookup
import com.dortano.core.leads.lookup.LeadsLookupResult
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.ItemType
import com.dortano.core.model.QuickWord
import com.dortano.core.model.SaveResult
import com.dortano.core.model.Ticket
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.VehicleId
import com.dortano.core.navigation.ticket.TicketEvent
import com.dortano.core.print.ReceiptPrinter
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.Path

/**
 * One ticket being edited: its customer, vehicle and business client, items, picture,
 * description, hold, void, close, print and the way to payment. Navigation is handed to the screen as
 * [TicketUiState.event].
 */
@OptIn(ExperimentalCoroutinesApi::class)
@AssistedInject
class TicketViewModel(
    private val ticketRepository: TicketRepository3,
    quickWordRepository: QuickWordRepository,
    accessChecker: AccessChecker,
    private val pictureRepository: PictureRepository,
    leadsLookup: LeadsLookup,
    private val receiptPrinter: ReceiptPrinter,
    private val printController: PrintController,
    private val accountId: AccountId,
    private val userId: UserId,
    @Assisted private val ticketId: TicketId,
) : ViewModel() {

    @AssistedFactory
    interface Factory {
        fun create(ticketId: TicketId): TicketViewModel
    }

    /** The user whose profile decides the options the screen offers. */
    internal val storeId: UserId get() = userId

    internal val uiState = MutableStateFlow(TicketUiState())
    val state: StateFlow<TicketUiState> = uiState.asStateFlow()

    val ticket: StateFlow<Ticket?> = ticketRepository.observeTicket(ticketId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The quick words of the ticket's location, offered in the description dialog. */
    val descriptionSuggestions: Flow<List<QuickWord>> = LocationIdFlow(ticket.filterNotNull())
        .distinctUntilChanged()
        .transformLatest(LocationTicketsCollector(quickWordRepository, userId))

    init {
        viewModelScope.launch(block = PermissionRefreshAction(accessChecker, this))
        // Each customer set on the ticket is checked against the do-not-buy list; a later change
        // cancels a check still running.
        viewModelScope.launch {
            TicketItemFlow(ticket).distinctUntilChanged().collectLatest { customer ->
                uiState.update { it.copy(customerCheckStatus = customer?.let { LeadsLookupResult.Checking }) }
                if (customer != null) {
                    val result = leadsLookup.checkDoNotBuy(customer)
                    uiState.update { it.copy(customerCheckStatus = result) }
                }
            }
        }
    }

    fun clearEvent() = uiState.update { it.copy(event = null) }

    fun onOrganizationSettingsShown(message: SnackbarMessage) =
        uiState.update { it.copy(organizationSettings = it.organizationSettings - message) }

    fun setCustomer(customerId: CustomerId?) = save { ticketRepository.setCustomer(userId, ticketId, customerId) }

    fun removeCustomer() = setCustomer(null)

    fun setVehicle(vehicleId: VehicleId?) = save { ticketRepository.setVehicle(userId, ticketId, vehicleId) }

    fun setBusinessClient(customerId: CustomerId?) = save { ticketRepository.setVendor(userId, ticketId, customerId?.value) }

    fun updateDescription(description: String) =
        save { ticketRepository.setDescription(userId, ticketId, description.ifBlank { null }) }

    /** Puts the ticket on hold with [description] and leaves it. */
    fun holdTicket(description: String) = save(TicketEvent.Back) {
        val saved = ticketRepository.setDescription(userId, ticketId, description.ifBlank { null })
        if (saved is SaveResult.Success) ticketRepository.setStatus(userId, ticketId, TicketStatus.HELD) else saved
    }

    fun reopenTicket() = save { ticketRepository.setStatus(userId, ticketId, TicketStatus.OPEN) }

    /** Closes a paid ticket and leaves it. */
    fun dismissTicket() = save(TicketEvent.Dismiss) { ticketRepository.setStatus(userId, ticketId, TicketStatus.CLOSED) }

    /** Voids the ticket and leaves it; its description must say why. */
    fun voidTicket() {
        if (ticket.value?.description.isNullOrBlank()) {
            return show("Add a description saying why the ticket is voided")
        }
        save(TicketEvent.Dismiss) { ticketRepository.void(userId, ticketId) }
    }

    /** A new item on the ticket, opened for weighing. */
    fun addItem() {
        viewModelScope.launch {
            val itemId = ticketRepository.addItem(userId, ticketId, null)
            uiState.update { it.copy(event = TicketEvent.ItemClicked(itemId)) }
        }
    }

    /** The photo taken for the ticket. */
    fun addPicture(path: String) {
        viewModelScope.launch {
            pictureRepository.store(accountId, "ticket", ticketId.value, "picture", Path(path))
        }
    }

    /** Prints the ticket, with the customer's signature once signed. */
    fun printTicket() {
        viewModelScope.launch {
            printController.enqueue(receiptPrinter.print(ticketId.value, signature = true, printBarcode = false, logo = null))
        }
    }

    /** Goes to payment, first warning when an item has no price. */
    fun createPayment() {
        val current = ticket.value ?: return
        val zeroPrice = current.items.any { it.type == ItemType.COMMODITY && (it.price ?: Price.ZERO) == Price.ZERO }
        uiState.update {
            if (zeroPrice) it.copy(showZeroPriceWarning = true) else it.copy(event = TicketEvent.Payment(ticketId))
        }
    }

    fun confirmZeroPrice() = uiState.update { it.copy(showZeroPriceWarning = false, event = TicketEvent.Payment(ticketId)) }

    fun dismissZeroPriceWarning() = uiState.update { it.copy(showZeroPriceWarning = false) }

    /** Runs [write]; on success sets [then] as the next event, else shows why it failed. */
    private fun save(then: TicketEvent? = null, write: suspend () -> SaveResult<Unit>) {
        viewModelScope.launch {
            when (val result = write()) {
                is SaveResult.Success -> if (then != null) uiState.update { it.copy(event = then) }
                is SaveResult.ServerError -> show(result.message)
                SaveResult.NetworkError -> show("The ticket could not be saved")
            }
        }
    }

    private fun show(text: String) =
        uiState.update { it.copy(organizationSettings = it.organizationSettings + textMessage(text)) }
}
