package com.dortano.core.print

import com.dortano.core.barcode.idBarcode
import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.value.format
import com.dortano.core.data.AccountRepository
import com.dortano.core.data.TicketRepository
import com.dortano.core.model.Account
import com.dortano.core.model.AccountId
import com.dortano.core.model.DocumentType
import com.dortano.core.model.Ticket
import com.dortano.core.model.displayNumber
import com.dortano.core.model.total
import dev.zacsweers.metro.Inject
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Builds the receipt of a paid ticket for the receipt printer. */
@Inject
class ReceiptPrinter(
    private val tickets: TicketRepository,
    private val accounts: AccountRepository,
    private val accountId: AccountId,
) {
    /**
     * The receipt of ticket [orderId]: with the customer's signature when [signature] is set and
     * the ticket has one, the ticket's barcode when [printBarcode] is set, and [logo] on top.
     */
    suspend fun print(orderId: Uuid, signature: Boolean, printBarcode: Boolean, logo: ByteArray?): PrintDocument {
        val ticket = tickets.ticket(orderId).filterNotNull().first()
        val account = accounts.getAccount(accountId).filterNotNull().first()
        val signatureImage = if (signature) ticket.signature?.localFile?.takeIf { it.isFile }?.readBytes() else null
        return TicketReceipt(ticket, account, signatureImage, printBarcode, logo)
    }
}

private class TicketReceipt(
    private val ticket: Ticket,
    private val account: Account,
    private val signature: ByteArray?,
    private val printBarcode: Boolean,
    private val logo: ByteArray?,
) : PrintDocument(name = "Ticket ${ticket.displayNumber.orEmpty()}", type = DocumentType.RECEIPT) {
    override fun buildElements(type: PrinterType): List<PrintElement> = buildList {
        logo?.let { add(PrintElement.Image(it)) }
        addAll(account.header())
        add(PrintElement.Divider)
        add(PrintElement.Text("Ticket ${ticket.displayNumber.orEmpty()}", bold = true, large = true))
        add(PrintElement.Row("Date", DateFormatter.format(ticket.createdAt)))
        (ticket.vendor ?: ticket.driver)?.name?.let { add(PrintElement.Row("Customer", it)) }
        ticket.vehicle?.plateNumber?.let { add(PrintElement.Row("Vehicle", it)) }
        add(PrintElement.Divider)
        for (item in ticket.items) {
            add(PrintElement.Row(item.name ?: item.type.name, item.amount.format(ticket.currency), bold = true))
            item.grossWeight?.let { add(PrintElement.Row("  Gross", it.format())) }
            item.tareWeight?.let { add(PrintElement.Row("  Tare", it.format())) }
            if (item.grossWeight != null) add(PrintElement.Row("  Net", item.weight.format()))
            item.price?.let { add(PrintElement.Row("  Price", it.format(ticket.currency))) }
        }
        add(PrintElement.Divider)
        add(PrintElement.Row("Total", ticket.total().format(ticket.currency), bold = true))
        if (signature != null) {
            add(PrintElement.Image(signature))
            add(PrintElement.Text("Signature"))
            account.signatureMessage?.let { add(PrintElement.Text(it)) }
        }
        if (printBarcode) add(PrintElement.Barcode(idBarcode(ticket.id)))
    }
}
