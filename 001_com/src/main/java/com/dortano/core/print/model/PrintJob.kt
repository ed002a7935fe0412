package com.dortano.core.print.model

/**
 * A printer that jobs can be sent to, as listed in the printer settings. [id] is what the
 * settings store: it carries the driver, so a manually entered address keeps its driver.
 */
class PrintJob(
    id: String,
    val address: String?,
    val driver: PrinterDriver,
    val name: String = id,
) {
    val id: String = PrinterConfig(id, driver).id

    companion object {
        /** The printer a stored id stands for, or null for a blank id. */
        fun fromName(id: String): PrintJob? =
            PrinterConfig.parse(id)?.let { PrintJob(it.name, it.name, it.driver) }
    }
}
