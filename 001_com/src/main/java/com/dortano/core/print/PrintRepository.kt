/*
 * Lists the operating system's print services as a cold flow run on the IO dispatcher, emitting
 * one PrintJob with the System driver for each service.
 */
package com.dortano.core.print

import com.dortano.core.print.model.PrintJob
import com.dortano.core.print.model.PrinterDriver
import dev.zacsweers.metro.Inject
import javax.print.PrintServiceLookup
import javax.print.attribute.standard.PrinterURI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** The printers this device can find: the operating system's printers. Network printers are entered by address. */
@Inject
class PrintRepository {
    fun jobs(): Flow<PrintJob> = flow {
        for (service in PrintServiceLookup.lookupPrintServices(null, null)) {
            // Uses the printer's URI when the service reports one, otherwise its name; the id is
            // always the service name, the same key printOnSystem matches on.
            val address = service.getAttribute(PrinterURI::class.java)?.uri?.toString() ?: service.name
            emit(PrintJob(id = service.name, address = address, driver = PrinterDriver.System))
        }
    }.flowOn(Dispatchers.IO)
}
