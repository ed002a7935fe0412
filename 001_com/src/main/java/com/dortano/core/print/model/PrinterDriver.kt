package com.dortano.core.print.model

/**
 * How a printer is driven: Star Micronics receipt printers and Zebra label printers take raw jobs
 * on a TCP port (ESC/POS text and ZPL), system printers go through the operating system's print
 * service.
 */
enum class PrinterDriver {
    StarMicronics,
    Zebra,
    System,
}
