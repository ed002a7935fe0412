package com.dortano.core.barcode

import com.dortano.core.model.BuyerId
import com.dortano.core.model.CarrierId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.ItemId
import com.dortano.core.model.PackageId
import com.dortano.core.model.TicketId
import kotlin.uuid.Uuid

/** What a scanned barcode held. */
sealed interface BarcodeResult {
    /** [value] is a [DriversLicense][com.dortano.core.model.DriversLicense] or one of the ids the program prints. */
    data class BarcodeSuccess(val value: Any) : BarcodeResult

    data class BarcodeError(val message: String) : BarcodeResult

    /** A customer code typed or scanned into the customer form (see [parseBarcode]). */
    sealed interface Parsed

    data class CustomerCode(val id: CustomerId) : Parsed

    data class Invalid(val message: String) : Parsed
}

/**
 * The text of the barcode the program prints for an id ("ticket:<uuid>", "package:<uuid>" ...),
 * which [parseIdBarcode] reads back.
 */
fun idBarcode(id: Any): String = when (id) {
    is TicketId -> "ticket:${id.value}"
    is PackageId -> "package:${id.value}"
    is ItemId -> "item:${id.value}"
    is BuyerId -> "buyer:${id.value}"
    is CarrierId -> "carrier:${id.value}"
    is CustomerId -> "customer:${id.value}"
    else -> throw IllegalArgumentException("No barcode for $id")
}

/** The id an id barcode holds, or null for any other text. */
fun parseIdBarcode(text: String): Any? {
    val kind = text.substringBefore(':', "").trim().lowercase()
    val uuid = Uuid.parseOrNull(text.substringAfter(':').trim()) ?: return null
    return when (kind) {
        "ticket" -> TicketId(uuid)
        "package" -> PackageId(uuid)
        "item" -> ItemId(uuid)
        "buyer" -> BuyerId(uuid)
        "carrier" -> CarrierId(uuid)
        "customer" -> CustomerId(uuid)
        else -> null
    }
}

/** Reads a customer code: a customer barcode, or a customer id as plain text. */
fun parseBarcode(text: String): BarcodeResult.Parsed {
    val trimmed = text.trim()
    val id = parseIdBarcode(trimmed) ?: Uuid.parseOrNull(trimmed)?.let(::CustomerId)
    return if (id is CustomerId) BarcodeResult.CustomerCode(id) else BarcodeResult.Invalid("Not a customer code: $trimmed")
}

/** Reads what a scanner sent: a driver's license or an id barcode. */
fun decodeScan(text: String): BarcodeResult {
    if (text.startsWith("@") || "ANSI " in text) {
        return when (val license = parseDriversLicense(text)) {
            is LicenseParseResult.Success -> BarcodeResult.BarcodeSuccess(license.license)
            is LicenseParseResult.Failure -> BarcodeResult.BarcodeError(license.message)
        }
    }
    return parseIdBarcode(text.trim())?.let { BarcodeResult.BarcodeSuccess(it) }
        ?: BarcodeResult.BarcodeError("Unknown barcode: ${text.trim()}")
}
