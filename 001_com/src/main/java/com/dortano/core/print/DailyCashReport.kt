/*
 * Builds one day's cash report as a fixed list of print elements. The list holds the account
 * header, a row per payment method with its count and amount, and the total paid, followed by the
 * tills' payouts, bank loads and net change.
 */
package com.dortano.core.print

import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.format
import com.dortano.core.model.Account
import com.dortano.core.model.DailyCashSummary
import com.dortano.core.model.DocumentType
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.till.TillMovementType

/** One day's payments by method and the tills' movements under the account's header. */
class DailyCashReport(account: Account, summary: DailyCashSummary) :
    PrintDocument(name = "Daily cash summary ${DateFormatter.formatDate(summary.date)}", type = DocumentType.DOCUMENT) {
    /**
     * Built once at construction; buildElements hands this same list to every printer type.
     */
    private val elements = buildList {
        val currency = account.currency
        addAll(account.header())
        add(PrintElement.Divider)
        add(PrintElement.Text("Daily cash summary", bold = true, large = true))
        add(PrintElement.Text(DateFormatter.formatDate(summary.date)))
        add(PrintElement.Divider)
        // Every payment method gets a row even with no payments, because a missing entry prints as
        // a count of 0 and Money.ZERO.
        PaymentMethod.entries.forEach { method ->
            val total = summary.payments[method]
            add(PrintElement.Row("${method.name} (${total?.count ?: 0})", (total?.amount ?: Money.ZERO).format(currency)))
        }
        add(PrintElement.Row("Total paid", summary.totalPaid.format(currency), bold = true))
        add(PrintElement.Divider)
        // Only payouts and bank loads are listed, and a movement type missing from the map prints
        // as zero.
        add(PrintElement.Row("Paid out", (summary.movements[TillMovementType.PAYOUT] ?: Money.ZERO).format(currency)))
        add(PrintElement.Row("Banked", (summary.movements[TillMovementType.BANK_LOAD] ?: Money.ZERO).format(currency)))
        add(PrintElement.Row("Till change", summary.tillChange.format(currency), bold = true))
    }

    override fun buildElements(type: PrinterType): List<PrintElement> = elements
}
