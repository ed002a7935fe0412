package com.dortano.core.print.model

/**
 * A printer as stored in the printer settings: "<driver>:<address>" for network printers
 * ("Zebra:192.168.1.100:9100") and "System:<name>" for a printer of the operating system.
 */
data class PrinterConfig(
    val name: String,
    val driver: PrinterDriver,
) {
    val id: String get() = "${driver.name}:$name"

    /** Host and port of a network printer; the port is 9100 when the address names none. */
    val host: String get() = name.substringBeforeLast(':').takeIf { ':' in name } ?: name
    val port: Int get() = name.substringAfterLast(':', "").toIntOrNull() ?: RAW_PORT

    companion object {
        const val RAW_PORT = 9100

        /**
         * Reads a stored printer id. A blank id means no printer; an id without a known driver
         * prefix is the name of a system printer.
         */
        fun parse(printer: String?): PrinterConfig? {
            val text = printer?.trim().orEmpty()
            if (text.isEmpty()) return null
            val driver = PrinterDriver.entries.firstOrNull { text.startsWith("${it.name}:", ignoreCase = true) }
                ?: return PrinterConfig(text, PrinterDriver.System)
            val name = text.substring(driver.name.length + 1).trim()
            return if (name.isEmpty()) null else PrinterConfig(name, driver)
        }
    }
}
