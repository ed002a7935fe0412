/*
 * Holds the shown day in a mutable date flow and turns it into a live summary. It does this by
 * switching to the repository's flow for each newly selected date. The account and its currency
 * are collected eagerly from construction, so their current values can be read synchronously.
 * Printing and exporting both build a report from those current values. When either the account or
 * the summary is still null, both actions quietly do nothing.
 */
package com.dortano.compose.screens.dailycashsummary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortano.compose.app.SessionScope
import com.dortano.compose.print.PrintQueueApi
import com.dortano.compose.util.MessageSink
import com.dortano.compose.util.textMessage
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.PaymentRepository
import com.dortano.core.model.Account
import com.dortano.core.model.AccountId
import com.dortano.core.model.DailyCashSummary
import com.dortano.core.print.DailyCashReport
import com.dortano.core.print.DocumentPrinter
import com.dortano.core.print.PrinterType
import dev.zacsweers.metro.ContributesIntoMap
import dev.zacsweers.metro.Inject
import dev.zacsweers.metrox.viewmodel.ViewModelKey
import io.fluidsonic.currency.Currency
import java.io.IOException
import kotlin.time.Clock
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.io.files.Path

/** One day's payments and till movements (today at first), to read, print or save as a PDF file. */
@Inject
@ViewModelKey(DailyCashSummaryViewModel::class)
@ContributesIntoMap(SessionScope::class)
@OptIn(ExperimentalCoroutinesApi::class)
class DailyCashSummaryViewModel(
    private val payments: PaymentRepository,
    accounts: AccountRepository,
    private val documentPrinter: DocumentPrinter,
    private val printQueue: PrintQueueApi,
    private val messages: MessageSink,
    private val accountId: AccountId,
) : ViewModel() {
    /**
     * Starts at today's date in the system's default time zone, read once when the view model is
     * created.
     */
    private val mutableDate = MutableStateFlow(Clock.System.todayIn(TimeZone.currentSystemDefault()))
    val date: StateFlow<LocalDate> = mutableDate.asStateFlow()

    /** Null until the day's figures are loaded. */
    val summary: StateFlow<DailyCashSummary?> = mutableDate
        .flatMapLatest { payments.dailyCashSummary(accountId, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Shared eagerly, starting at null, so report() can read the latest account synchronously
     * without collecting.
     */
    private val account: StateFlow<Account?> = accounts.getAccount(accountId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Null until the account is loaded; derived from the same account flow that report() reads.
     */
    val currency: StateFlow<Currency?> = account
        .map { it?.currency }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun selectDate(date: LocalDate) {
        // A new date cancels the previous day's collection through flatMapLatest. Until the new
        // day first emits, summary still holds the previous day's figures.
        mutableDate.value = date
    }

    fun print() {
        // Before both account and summary load, report() is null and the click has no effect.
        report()?.let { viewModelScope.launch { printQueue.enqueue(it) } }
    }

    fun export(path: Path) {
        // The report is built before launching, so the saved file uses the figures shown at the
        // moment of the click.
        val report = report() ?: return
        viewModelScope.launch {
            try {
                documentPrinter.exportDocuments(report.name, listOf(report.buildElements(PrinterType.Document)), path)
            } catch (e: IOException) {
                // An IOException from writing the file becomes a message shown to the user instead
                // of ending the coroutine.
                messages.show(textMessage("Could not save the summary: ${e.message}"))
            }
        }
    }

    /** The shown day's report; null until the account and the day's figures are loaded. */
    private fun report(): DailyCashReport? {
        val account = account.value ?: return null
        // Both values must be present; a loaded account with no summary yet still gives null.
        return summary.value?.let { DailyCashReport(account, it) }
    }
}
