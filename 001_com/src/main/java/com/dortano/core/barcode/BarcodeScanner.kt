package com.dortano.core.barcode

import kotlinx.coroutines.flow.StateFlow

/** A scanner the barcode reader can take its scans from. */
data class BarcodeScanner(val id: String, val name: String)

/** Pairs the barcode reader with one of the scanners it can reach. */
interface BarcodeScannerPort {
    /** The paired scanner's name; null until one is paired. */
    fun activeScanner(): StateFlow<String?>

    fun scanners(): List<BarcodeScanner>

    fun pair(scannerId: String)
}

/** The reader that pairs with scanners: [BarcodeReader]. */
typealias BarcodeScannerManager = BarcodeReader
