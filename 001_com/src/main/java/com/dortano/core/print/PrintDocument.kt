package com.dortano.core.print

import com.dortano.core.model.DocumentType
import com.dortano.core.print.model.PrinterDriver

/** One piece of a printed document, laid out top to bottom. */
sealed interface PrintElement {
    enum class Align { Start, Center, End }

    data class Text(
        val text: String,
        val bold: Boolean = false,
        val large: Boolean = false,
        val align: Align = Align.Start,
    ) : PrintElement

    /** A label on the left and a value on the right of the same line. */
    data class Row(val label: String, val value: String, val bold: Boolean = false) : PrintElement

    data object Divider : PrintElement

    /** An image (PNG or JPEG bytes), such as the logo or the customer's signature. */
    class Image(val bytes: ByteArray) : PrintElement

    /** A QR code of [data], such as a ticket's or package's id for the barcode scanner. */
    data class Barcode(val data: String) : PrintElement

    /** The page ends here; further elements start a new page or label. */
    data object PageBreak : PrintElement
}

/** The kind of output a printer makes, which decides how a document is laid out for it. */
enum class PrinterType {
    /** A roll of receipt paper, about 42 characters wide. */
    Receipt,

    /** A label, about 4 by 6 inches. */
    Label,

    /** Pages of a system printer or a PDF file. */
    Document,
}

object PrinterTypeResolver {
    fun resolve(driver: PrinterDriver): PrinterType = when (driver) {
        PrinterDriver.StarMicronics -> PrinterType.Receipt
        PrinterDriver.Zebra -> PrinterType.Label
        PrinterDriver.System -> PrinterType.Document
    }
}

/** What a receipt printer does besides printing: cut the paper, open the cash drawer. */
data class ReceiptOptions(
    val cut: Boolean = true,
    val openDrawer: Boolean = false,
)

/** Something to print: its [type] picks the printer, [buildElements] lays it out for that printer. */
abstract class PrintDocument(
    val name: String,
    val type: DocumentType,
    val receiptOptions: ReceiptOptions = ReceiptOptions(),
) {
    abstract fun buildElements(type: PrinterType): List<PrintElement>
}
