/*
 * Builds print documents from model objects as lists of print elements: a drawer kick, item and
 * package labels and a three-copy bill of lading, along with the shared address and header
 * helpers. Each document class fills its list in buildElements. The printer code then turns that
 * same list into ESC/POS, ZPL or Java 2D pages, so a Text, Row or Barcode built here appears on
 * every kind of printer. None of these classes changes its output for the printer type it is
 * given.
 */
package com.dortano.core.print

import com.dortano.core.barcode.idBarcode
import com.dortano.core.common.util.DateFormatter
import com.dortano.core.common.value.format
import com.dortano.core.model.Account
import com.dortano.core.model.Address
import com.dortano.core.model.DocumentType
import com.dortano.core.model.Item
import com.dortano.core.model.Shipment
import com.dortano.core.model.ShipmentPackage

/** The lines of an address that are filled in. */
internal fun Address.lines(): List<String> = listOfNotNull(
    address1,
    address2,
    listOfNotNull(town, region, postcode).filter(String::isNotBlank).joinToString(" ").ifBlank { null },
    country,
).filter(String::isNotBlank)

/** The account's name and address, centred, as every document starts. */
internal fun Account.header(): List<PrintElement> =
    listOf(PrintElement.Text(name, bold = true, large = true, align = PrintElement.Align.Center)) +
        (address.lines() + listOfNotNull(phoneNumber)).map { PrintElement.Text(it, align = PrintElement.Align.Center) }

/** Documents sent to the receipt printer for their side effect. */
object PrintJobs {
    /** Opens the cash drawer hanging on the receipt printer; prints nothing. */
    fun openDrawer(): PrintDocument = object : PrintDocument(
        name = "Open drawer",
        type = DocumentType.RECEIPT,
        receiptOptions = ReceiptOptions(cut = false, openDrawer = true),
    ) {
        // An empty list with cut off and the drawer on means EscPos.encode writes only its reset,
        // the closing feed and the drawer pulse.
        override fun buildElements(type: PrinterType): List<PrintElement> = emptyList()
    }
}

/** A label for one ticket item: commodity, weights and the item's barcode. */
class ItemPrintJob(private val item: Item, private val account: Account) :
    PrintDocument(name = "Item ${item.name.orEmpty()}", type = DocumentType.LABEL) {
    /**
     * Gross and tare rows appear only when set, while net is always printed and the barcode
     * carries the item's id.
     */
    override fun buildElements(type: PrinterType): List<PrintElement> = buildList {
        add(PrintElement.Text(account.name, bold = true))
        add(PrintElement.Text(item.name ?: "Item", large = true))
        item.grossWeight?.let { add(PrintElement.Row("Gross", it.format())) }
        item.tareWeight?.let { add(PrintElement.Row("Tare", it.format())) }
        add(PrintElement.Row("Net", item.weight.format(), bold = true))
        add(PrintElement.Row("Date", DateFormatter.format(item.createdAt)))
        add(PrintElement.Barcode(idBarcode(item.id)))
    }
}

/** A label for an outbound package: commodity, weights and the package's barcode. */
class PrintJob2(private val pkg: ShipmentPackage, private val account: Account) :
    PrintDocument(name = "Package ${pkg.name}", type = DocumentType.LABEL) {
    override fun buildElements(type: PrinterType): List<PrintElement> = buildList {
        add(PrintElement.Text(account.name, bold = true))
        add(PrintElement.Text("Package ${pkg.name}", large = true))
        pkg.commodityName?.let { add(PrintElement.Text(it, bold = true)) }
        // Each weight row shows the number followed by the package's unit abbreviation, and the
        // row is left out when that weight is null.
        pkg.gross?.let { add(PrintElement.Row("Gross", "${it.format()} ${pkg.unitOfMeasure.abbreviation}")) }
        pkg.tare?.let { add(PrintElement.Row("Tare", "${it.format()} ${pkg.unitOfMeasure.abbreviation}")) }
        pkg.net?.let { add(PrintElement.Row("Net", "${it.format()} ${pkg.unitOfMeasure.abbreviation}", bold = true)) }
        pkg.packageType?.let { add(PrintElement.Row("Type", it.name)) }
        add(PrintElement.Row("Date", DateFormatter.format(pkg.createdAt)))
        add(PrintElement.Barcode(idBarcode(pkg.id)))
    }
}

/** The bill of lading of a shipment: one copy each for the shipper, the carrier and the consignee. */
class DocumentPrintRequest(private val shipment: Shipment, private val account: Account) :
    PrintDocument(name = "Bill of lading ${shipment.number}", type = DocumentType.DOCUMENT) {

    /**
     * Three copies that differ only in the copy line, returned as separate lists, which is the
     * shape exportDocuments writes with each copy on its own page.
     */
    fun documents(type: PrinterType): List<List<PrintElement>> =
        listOf("Shipper", "Carrier", "Consignee").map { copy -> billOfLading(copy) }

    /**
     * Joins the copies with a PageBreak between them but not after the last, so PageLayout starts
     * each copy on a new page; reduce always has three lists to work on.
     */
    override fun buildElements(type: PrinterType): List<PrintElement> =
        documents(type).reduce { all, next -> all + PrintElement.PageBreak + next }

    private fun billOfLading(copy: String): List<PrintElement> = buildList {
        addAll(account.header())
        add(PrintElement.Divider)
        add(PrintElement.Text("Bill of lading ${shipment.number}", bold = true, large = true))
        add(PrintElement.Text("$copy copy"))
        add(PrintElement.Row("Status", shipment.status.name))
        shipment.date?.let { add(PrintElement.Row("Ship date", DateFormatter.formatDate(it))) }
        shipment.dueDate?.let { add(PrintElement.Row("Due date", DateFormatter.formatDate(it))) }
        shipment.sealNumber?.let { add(PrintElement.Row("Seal number", it)) }
        // One row per package, with name and commodity on the left and net weight with unit on the
        // right; "-" stands in for a missing commodity or net.
        shipment.packages.orEmpty().forEach { pkg ->
            add(PrintElement.Row("${pkg.name} ${pkg.commodityName ?: "-"}", "${pkg.net?.format() ?: "-"} ${pkg.unitOfMeasure.abbreviation}"))
        }
        add(PrintElement.Divider)
        add(PrintElement.Text("Consignee", bold = true))
        // forEach returns Unit, so the let result is non-null whenever a buyer exists, and the "-"
        // line is added only when there is no buyer.
        shipment.buyer?.let { buyer -> (listOf(buyer.name) + buyer.address.lines()).forEach { add(PrintElement.Text(it)) } }
            ?: add(PrintElement.Text("-"))
        add(PrintElement.Text("Carrier", bold = true))
        // Same pattern as the consignee: the name and then the address lines, or "-" when no
        // carrier is set.
        shipment.carrier?.let { carrier -> (listOf(carrier.name) + carrier.address.lines()).forEach { add(PrintElement.Text(it)) } }
            ?: add(PrintElement.Text("-"))
        // The description gets its own divided section only when it is present.
        shipment.description?.let {
            add(PrintElement.Divider)
            add(PrintElement.Text(it))
        }
        add(PrintElement.Divider)
        add(PrintElement.Text("Shipper signature: ____________________"))
        add(PrintElement.Text("Carrier signature: ____________________"))
    }
}
