/*
 * Builds a customer's printable report for a date range. It looks up the account and the customer,
 * fetches the customer's tickets in the range, and lays out one flat list of print elements. The
 * list holds the account header, the customer name and period, a block per ticket or per
 * commodity, then the ticket count and totals. CommercialReportStyle only decides which middle
 * block is laid out. The list is wrapped in a CustomerReport, which hands the same elements to
 * every printer type.
 */
package com.dortano.core.print

import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.format
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.CustomerRepository
import com.dortano.core.data.TicketRepository
import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.DocumentType
import com.dortano.core.model.displayNumber
import com.dortano.core.model.netWeight
import com.dortano.core.model.total
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalDate

/** How a customer's report adds up its tickets. */
enum class CommercialReportStyle {
    /** One line per ticket. */
    ByTicket,

    /** One line per commodity, over all tickets. */
    ByCommodity,
}

/** A customer's tickets over a period, as a printable document. */
class CustomerReport(
    val title: String,
    private val elements: List<PrintElement>,
) : PrintDocument(name = title, type = DocumentType.DOCUMENT) {
    /**
     * Always one document holding the whole list; [type] is not used, so nothing is split into
     * pages or copies per printer.
     */
    fun documents(type: PrinterType): List<List<PrintElement>> = listOf(elements)

    /**
     * The same elements for every printer type: nothing here narrows or reflows the layout for a
     * receipt or label printer.
     */
    override fun buildElements(type: PrinterType): List<PrintElement> = elements
}

@Inject
class ReportGenerator(
    private val accounts: AccountRepository,
    private val customers: CustomerRepository,
    private val tickets: TicketRepository,
) {
    /** The report of the customer's tickets from [startDate] to [endDate]; null when the account or customer is unknown. */
    suspend fun generateReport(
        accountId: AccountId,
        customerId: CustomerId,
        startDate: LocalDate,
        endDate: LocalDate,
        commercialReportStyle: CommercialReportStyle,
    ): CustomerReport? {
        // Only the first value the account flow emits is used; a null there returns null before
        // the customer or tickets are read.
        val account = accounts.getAccount(accountId).first() ?: return null
        val customer = customers.getCustomer(customerId) ?: return null
        // The tickets are read once and reused by the chosen middle block and by all three footer
        // rows.
        val customerTickets = tickets.customerTickets(customerId, startDate, endDate)
        val currency = account.currency
        // A customer with a null name gives an empty name, so the title then starts with a space
        // before the start date.
        val title = "${customer.name.orEmpty()} ${DateFormatter.formatDate(startDate)} - ${DateFormatter.formatDate(endDate)}"
        val elements = buildList {
            addAll(account.header())
            add(PrintElement.Divider)
            add(PrintElement.Text(customer.name.orEmpty(), bold = true, large = true))
            add(PrintElement.Text("${DateFormatter.formatDate(startDate)} - ${DateFormatter.formatDate(endDate)}"))
            add(PrintElement.Divider)
            when (commercialReportStyle) {
                // ByTicket gives two rows per ticket: the display number and creation time with
                // the ticket total, then its net weight indented beneath it.
                CommercialReportStyle.ByTicket -> customerTickets.forEach { ticket ->
                    add(PrintElement.Row("Ticket ${ticket.displayNumber.orEmpty()}  ${DateFormatter.format(ticket.createdAt)}", ticket.total().format(currency)))
                    add(PrintElement.Row("  Net", ticket.netWeight.format()))
                }
                // ByCommodity pools the items of every ticket and groups them by item name, or by
                // the item type's name when the name is null. Groups keep the order in which each
                // name first appears. Two tickets each holding a Copper item weighing 10 and 15
                // give a single Copper block whose Net row shows 25.
                CommercialReportStyle.ByCommodity -> customerTickets.flatMap { it.items }
                    .groupBy { it.name ?: it.type.name }
                    .forEach { (name, items) ->
                        add(PrintElement.Row(name, items.fold(Money.ZERO) { sum, item -> sum + item.amount }.format(currency)))
                        add(PrintElement.Row("  Net", items.fold(Weight.ZERO) { sum, item -> sum + item.weight }.format()))
                    }
            }
            add(PrintElement.Divider)
            // The footer is summed over whole tickets whatever the style; with no tickets it shows
            // 0, a zero net weight and a zero total.
            add(PrintElement.Row("Tickets", customerTickets.size.toString()))
            add(PrintElement.Row("Net", customerTickets.fold(Weight.ZERO) { sum, t -> sum + t.netWeight }.format(), bold = true))
            add(PrintElement.Row("Total", customerTickets.fold(Money.ZERO) { sum, t -> sum + t.total() }.format(currency), bold = true))
        }
        return CustomerReport(title, elements)
    }
}
