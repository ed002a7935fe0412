/*
 * Describes a document laid out for one printer and ready to send: every task kind carries the
 * printer config and the elements to print. Receipts add their receipt options and documents add a
 * name, while labels need nothing more.
 */
package com.dortano.core.print.model

import com.dortano.core.print.PrintElement
import com.dortano.core.print.ReceiptOptions

/** A document laid out for one printer, ready to send. */
sealed interface PrintTask {
    val config: PrinterConfig
    val elements: List<PrintElement>

    data class Receipt(
        override val config: PrinterConfig,
        override val elements: List<PrintElement>,
        val options: ReceiptOptions,
    ) : PrintTask

    data class Label(
        override val config: PrinterConfig,
        override val elements: List<PrintElement>,
    ) : PrintTask

    data class Document(
        override val config: PrinterConfig,
        override val elements: List<PrintElement>,
        val name: String,
    ) : PrintTask
}
