/*
 * A view model for paying one ticket: it merges streams for permission, ticket, the account's
 * cash-drawer setting, the device station and the active tills into a single PaymentUiState, and
 * offers actions that read that state and write back to it. The init block starts collectors in
 * viewModelScope, and the cash-drawer streams start only after the account is fetched and found to
 * have its cash drawer enabled. pay and refreshLeads share a busy flag claimed through
 * tryStartProcessing, so only one of them runs at a time, and each clears the flag in a finally
 * block. Failures are appended to errorMessages, and the UI takes them out again with removeError.
 * The nested ViewModelCreator and Factory build instances from injected providers plus the
 * assisted ticket id and audit flag.
 */
package com.dortano.compose.screens.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.tillPermissionRequired
import com.dortano.compose.util.ResourceErrorMessage
import com.dortano.core.domain.usecase.AttachmentUploader
import com.dortano.core.domain.usecase.ChangeItemPriceUseCase
import com.dortano.core.domain.usecase.SyncManager
import com.dortano.core.domain.usecase.TicketRepository
import com.dortano.core.domain.usecase.TillException
import com.dortano.core.preferences.PreferenceManager
import com.dortano.core.data.AccessChecker
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.PermissionChecks
import com.dortano.core.data.TicketRepository3
import com.dortano.core.data.cashdrawer.CashDrawerRepository
import com.dortano.core.data.cashdrawer.CashDrawerService
import com.dortano.core.data.cashdrawer.PaymentRepository
import com.dortano.core.data.cashdrawer.TicketDataSource
import com.dortano.core.model.AccountId
import com.dortano.core.model.AuditReason
import com.dortano.core.model.ErrorMessage
import com.dortano.core.model.TextErrorMessage
import com.dortano.core.model.ExceptionError
import com.dortano.core.model.LeadsState
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.Permission
import com.dortano.core.model.SaveResult
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import dev.zacsweers.metro.Assisted
import dev.zacsweers.metro.AssistedFactory
import dev.zacsweers.metro.AssistedInject
import dev.zacsweers.metro.Provider
import dev.zacsweers.metrox.viewmodel.ManualViewModelAssistedFactory
import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.io.files.Path

/**
 * All screen state lives in one MutableStateFlow, and every write goes through update or
 * compareAndSet. Concurrent collectors and actions therefore merge their field changes instead of
 * losing each other's writes.
 */
@AssistedInject
public class PaymentViewModel(
  accountStore: TicketRepository3,
  accountRepository: AccountRepository,
  ticketDataSource: TicketDataSource,
  cashDrawerRepository: CashDrawerRepository,
  cashDrawerService: CashDrawerService,
  private val paymentRepository: PaymentRepository,
  accessChecker: AccessChecker,
  private val deviceBinder: PreferenceManager,
  private val ticketStore: TicketRepository,
  private val syncManager: SyncManager,
  private val attachmentUploader: AttachmentUploader,
  private val ticketAuditor: ChangeItemPriceUseCase,
  private val accountId: AccountId,
  private val userId: UserId,
  @Assisted private val ticketId: TicketId,
  @Assisted private val auditEnabled: Boolean,
) : ViewModel() {
  private val logger = Logger.withTag("PaymentViewModel")

  private val _state = MutableStateFlow(PaymentUiState())

  /**
   * Gives code in the same module write access to the very flow behind state, bypassing the action
   * methods and their busy handling.
   */
  internal val mutableState: MutableStateFlow<PaymentUiState> get() = _state

  public val state: StateFlow<PaymentUiState> = _state.asStateFlow()

  init {
    // bindTillDevice checks canManageTills. Until this flow first emits, the flag keeps its
    // PaymentUiState default.
    viewModelScope.launch {
      PermissionChecks.observe(accessChecker, userId, Permission.MANAGE_TILL_STATIONS)
        .collect { value ->
          _state.update { it.copy(canManageTills = value) }
        }
    }

    // pay reads the ticket from this stream's latest value. While nothing has arrived, pay returns
    // NotPaid.
    accountStore.observeTicket(ticketId)
      .onEach { t -> _state.update { it.copy(ticket = t) } }
      .launchIn(viewModelScope)

    viewModelScope.launch {
      // first() takes a single emission, so this check runs once. A missing account or a disabled
      // drawer ends the coroutine, leaving cashDrawerEnabled at its default and starting no till
      // streams.
      val account = accountRepository.getAccount(accountId).first()
        ?: return@launch
      if (!account.cashDrawerEnabled) return@launch
      _state.update { it.copy(cashDrawerEnabled = true) }
      // The current device id is read once and reused to look up this device's station.
      val myDeviceId = deviceBinder.currentDeviceId()

      // The station is stored before the transform runs. transformLatest cancels the till work for
      // the previous station whenever a new station arrives, so tillState only reflects the newest
      // one.
      ticketDataSource.observeDeviceStation(accountId, myDeviceId)
        .onEach { station -> _state.update { it.copy(deviceStation = station) } }
        .transformLatest { station -> TillFlowTransform(cashDrawerRepository, cashDrawerService).invokeWith(this, station) }
        .onEach { sel -> _state.update { it.copy(tillState = sel) } }
        .launchIn(viewModelScope)

      // Each new till list cancels the old per-till session subscriptions; inactive tills are left
      // out.
      ticketDataSource.observeActiveTills(accountId)
        .transformLatest { tills -> ActiveTillsFlowTransform(cashDrawerRepository).invokeWith(this, tills) }
        .onEach { available -> _state.update { it.copy(availableTills = available) } }
        .launchIn(viewModelScope)
    }
  }

  /**
   * Only hides the picker; it leaves any pending payment untouched.
   */
  public fun dismissTillPicker(): Unit {
    _state.update { it.copy(showTillPicker = false) }
  }

  public suspend fun bindTillDevice(tillId: Uuid): Boolean {
    // The picker is closed before the permission check, so it is hidden whether binding succeeds
    // or not.
    _state.update { it.copy(showTillPicker = false) }
    // Uses the cached permission flag from state rather than asking again. Without the permission,
    // nothing reaches the repository.
    if (!state.value.canManageTills) {
      appendError(ResourceErrorMessage(Res.string.tillPermissionRequired))
      return false
    }
    val myDeviceId = deviceBinder.currentDeviceId()
    // The result is true only on SaveResult.Success; every failure case adds an error message and
    // returns false.
    return when (val result = paymentRepository.bindTill(accountId, myDeviceId, tillId)) {
      is SaveResult.Success -> true
      is SaveResult.NetworkError -> {
        // A network failure gets a fixed hint pointing the user to the one-off choice that works
        // offline.
        appendError(
          TextErrorMessage(
            "Could not reach the server to bind this device to the till. " +
              "While offline, choose \"Just this time\" instead.",
          ),
        )
        false
      }
      is SaveResult.ServerError -> {
        appendError(TextErrorMessage(result.message))
        false
      }
    }
  }

  /**
   * Errors accumulate in order until removeError drops them one at a time.
   */
  private fun appendError(error: ErrorMessage): Unit {
    _state.update { it.copy(errorMessages = it.errorMessages + error) }
  }

  public fun removeError(error: ErrorMessage): Unit {
    _state.update { it.copy(errorMessages = it.errorMessages - error) }
  }

  /**
   * Returns NotPaid when another operation holds the busy flag or no ticket is loaded. It returns
   * TillSelectionRequired and shows the picker when a till is needed, and Paid with the payment on
   * success.
   */
  public suspend fun pay(
    method: PaymentMethod,
    reference: String?,
    tillId: Uuid?,
  ): PaymentStatus {
    // On refusal this returns before the try, so the finally block never clears a busy flag that
    // belongs to another operation.
    val ui = tryStartProcessing() ?: return PaymentStatus.NotPaid
    try {
      val ticket = ui.ticket ?: return PaymentStatus.NotPaid
      // Example: Cash with the drawer enabled, tillId null and no device station shows the picker
      // and returns TillSelectionRequired. A non-cash method, or a device with a station, goes
      // straight to the repository.
      val needsTill = method == PaymentMethod.Cash && ui.cashDrawerEnabled
      val deviceHasStation = ui.deviceStation != null
      if (needsTill && tillId == null && !deviceHasStation) {
        _state.update { it.copy(showTillPicker = true) }
        return PaymentStatus.TillSelectionRequired
      }
      // The repository can still demand a till after the local check has passed. Its TillException
      // leads to the same picker outcome instead of an error message.
      val payment = try {
        ticketStore.pay(accountId, userId, ticket, method, reference, tillId)
      } catch (expected: TillException) {
        logger.i { "Cash payment for ticket $ticketId needs a till: ${expected.message}" }
        _state.update { it.copy(showTillPicker = true) }
        return PaymentStatus.TillSelectionRequired
      }

      // An audit failure is only logged, and the payment still counts as Paid.
      if (auditEnabled) {
        try {
          ticketAuditor.flag(accountId, ticketId, AuditReason.EXPIRED_LICENSE_PAYMENT, userId)
        } catch (e: CancellationException) {
          throw e
        } catch (e: RuntimeException) {
          logger.w(e) { "Failed to flag ticket $ticketId for audit after payment" }
        }
      }

      return PaymentStatus.Paid(payment)
    } catch (e: CancellationException) {
      throw e
    } catch (e: RuntimeException) {
      // Other runtime failures are logged, shown as an ExceptionError and reported as NotPaid.
      // Exceptions that are not RuntimeExceptions propagate to the caller.
      logger.e(e) { "PayTicket failed for ticket ${ui.ticket?.id ?: "null"}" }
      _state.update { it.copy(errorMessages = it.errorMessages + ExceptionError(e)) }
      return PaymentStatus.NotPaid
    } finally {
      // Runs on every exit, including early returns and cancellation, so the flag taken at the
      // start is always released.
      _state.update { it.copy(busy = false) }
    }
  }

  // Atomically marks the state busy; returns null when another operation is already running.
  private fun tryStartProcessing(): PaymentUiState? {
    // The loop retries when another writer changes the state between the read and compareAndSet.
    // It returns the snapshot from before busy was set, so callers see busy as false.
    while (true) {
      val current = _state.value
      if (current.busy) return null
      if (_state.compareAndSet(current, current.copy(busy = true))) return current
    }
  }

  /**
   * The busy flag is claimed synchronously, before the coroutine launches. A second call made
   * meanwhile therefore returns at once instead of starting another fetch.
   */
  public fun refreshLeads(): Unit {
    tryStartProcessing() ?: return
    viewModelScope.launch {
      // The status from before this refresh is kept so that a failure restores it rather than
      // leaving Loading visible.
      val previousLeads = _state.value.leadsSubmitStatus
      try {
        _state.update { it.copy(leadsSubmitStatus = LeadsState.Loading()) }
        val leads = syncManager.fetchLeads(ticketId, userId)
        _state.update { it.copy(leadsSubmitStatus = LeadsState.Loaded(leads)) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        logger.e(e) { "Fetching leads failed for ticket $ticketId" }
        _state.update { it.copy(leadsSubmitStatus = previousLeads) }
        appendError(ExceptionError(e))
      } finally {
        _state.update { it.copy(busy = false) }
      }
    }
  }

  /**
   * Uploads are not guarded by the busy flag, so several can run at once.
   */
  public fun attachReceipt(path: Path): Unit {
    viewModelScope.launch {
      // The path is stored before uploading and stays in state even when the upload fails; only an
      // error message is added.
      _state.update { it.copy(fingerprintImage = path) }
      try {
        attachmentUploader.upload(accountId, userId, ticketId, path)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        logger.e(e) { "Receipt upload failed for ticket $ticketId" }
        appendError(ExceptionError(e))
      }
    }
  }

  /**
   * Holds one provider per injected dependency. Each create call asks every provider again, so
   * each view model gets whatever instances the providers return at that moment.
   */
  public class ViewModelCreator private constructor(
    private val accountStoreProvider: Provider<TicketRepository3>,
    private val accountRepositoryProvider: Provider<AccountRepository>,
    private val ticketDataSourceProvider: Provider<TicketDataSource>,
    private val cashDrawerRepositoryProvider: Provider<CashDrawerRepository>,
    private val cashDrawerServiceProvider: Provider<CashDrawerService>,
    private val paymentRepositoryProvider: Provider<PaymentRepository>,
    private val accessCheckerProvider: Provider<AccessChecker>,
    private val deviceBinderProvider: Provider<PreferenceManager>,
    private val ticketStoreProvider: Provider<TicketRepository>,
    private val syncManagerProvider: Provider<SyncManager>,
    private val attachmentUploaderProvider: Provider<AttachmentUploader>,
    private val ticketAuditorProvider: Provider<ChangeItemPriceUseCase>,
    private val accountIdProvider: Provider<AccountId>,
    private val userIdProvider: Provider<UserId>,
  ) {
    /**
     * Combines freshly provided dependencies with the two assisted values given per call.
     */
    public fun create(ticketId: TicketId, auditEnabled: Boolean): PaymentViewModel =
        newInstance(
      accountStoreProvider(),
      accountRepositoryProvider(),
      ticketDataSourceProvider(),
      cashDrawerRepositoryProvider(),
      cashDrawerServiceProvider(),
      paymentRepositoryProvider(),
      accessCheckerProvider(),
      deviceBinderProvider(),
      ticketStoreProvider(),
      syncManagerProvider(),
      attachmentUploaderProvider(),
      ticketAuditorProvider(),
      accountIdProvider(),
      userIdProvider(),
      ticketId,
      auditEnabled,
    )

    /**
     * Builds a creator from the provider set.
     */
    public companion object {
      @JvmStatic
      public fun create(
        accountStoreProvider: Provider<TicketRepository3>,
        accountRepositoryProvider: Provider<AccountRepository>,
        ticketDataSourceProvider: Provider<TicketDataSource>,
        cashDrawerRepositoryProvider: Provider<CashDrawerRepository>,
        cashDrawerServiceProvider: Provider<CashDrawerService>,
        paymentRepositoryProvider: Provider<PaymentRepository>,
        accessCheckerProvider: Provider<AccessChecker>,
        deviceBinderProvider: Provider<PreferenceManager>,
        ticketStoreProvider: Provider<TicketRepository>,
        syncManagerProvider: Provider<SyncManager>,
        attachmentUploaderProvider: Provider<AttachmentUploader>,
        ticketAuditorProvider: Provider<ChangeItemPriceUseCase>,
        accountIdProvider: Provider<AccountId>,
        userIdProvider: Provider<UserId>,
      ): ViewModelCreator = ViewModelCreator(
        accountStoreProvider,
        accountRepositoryProvider,
        ticketDataSourceProvider,
        cashDrawerRepositoryProvider,
        cashDrawerServiceProvider,
        paymentRepositoryProvider,
        accessCheckerProvider,
        deviceBinderProvider,
        ticketStoreProvider,
        syncManagerProvider,
        attachmentUploaderProvider,
        ticketAuditorProvider,
        accountIdProvider,
        userIdProvider,
      )

      // Calls the constructor directly. Arguments stay in constructor order, with ticketId and
      // auditEnabled last.
      @JvmStatic
      public fun newInstance(
        accountStore: TicketRepository3,
        accountRepository: AccountRepository,
        ticketDataSource: TicketDataSource,
        cashDrawerRepository: CashDrawerRepository,
        cashDrawerService: CashDrawerService,
        paymentRepository: PaymentRepository,
        accessChecker: AccessChecker,
        deviceBinder: PreferenceManager,
        ticketStore: TicketRepository,
        syncManager: SyncManager,
        attachmentUploader: AttachmentUploader,
        ticketAuditor: ChangeItemPriceUseCase,
        accountId: AccountId,
        userId: UserId,
        ticketId: TicketId,
        auditEnabled: Boolean,
      ): PaymentViewModel = PaymentViewModel(
        accountStore,
        accountRepository,
        ticketDataSource,
        cashDrawerRepository,
        cashDrawerService,
        paymentRepository,
        accessChecker,
        deviceBinder,
        ticketStore,
        syncManager,
        attachmentUploader,
        ticketAuditor,
        accountId,
        userId,
        ticketId,
        auditEnabled,
      )
    }
  }

  /**
   * Callers supply only the ticket id and audit flag; everything else comes from the graph.
   */
  @AssistedFactory
  public fun interface Factory : ManualViewModelAssistedFactory {
    public fun create(ticketId: TicketId, auditEnabled: Boolean): PaymentViewModel

    /**
     * Forwards every create call to the wrapped ViewModelCreator.
     */
    class FactoryImpl private constructor(
      private val delegate: ViewModelCreator,
    ) : Factory {
      override fun create(ticketId: TicketId, auditEnabled: Boolean): PaymentViewModel =
          delegate.create(ticketId, auditEnabled)

      public companion object {
        // Wraps a single FactoryImpl as a Provider of Factory, backed by the given creator.
        @JvmStatic
        public fun create(delegate: ViewModelCreator): Provider<Factory> =
          dev.zacsweers.metro.internal.InstanceFactory(FactoryImpl(delegate))
      }
    }
  }
}
