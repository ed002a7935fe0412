package com.dortano.core.settings

import com.dortano.core.model.DocumentType

/** Which printer each kind of document goes to, as chosen in the printer settings. */
interface DocumentPrinter {
    /** The stored printer id for [type]; null or blank when none is chosen. */
    suspend fun printerNameFor(type: DocumentType): String?
}
