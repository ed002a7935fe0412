package com.dortano.core.barcode

import com.dortano.core.model.DriversLicense
import kotlinx.datetime.LocalDate

sealed interface LicenseParseResult {
    data class Success(val license: DriversLicense) : LicenseParseResult

    data class Failure(val message: String) : LicenseParseResult
}

private val header = Regex("""ANSI \d{6}(\d{2})""")
private val element = Regex("""^(?:DL|ID)?(D[A-Z]{2})(.*)$""")

/**
 * Reads the PDF417 barcode text on the back of a North American driver's license or ID card
 * (AAMVA card design standard, versions 1 and later).
 */
fun parseDriversLicense(raw: String): LicenseParseResult {
    val version = header.find(raw)?.groupValues?.get(1)?.toIntOrNull()
        ?: return LicenseParseResult.Failure("Not a driver's license barcode")
    // The first data element follows the subfile designator on the header's line.
    val body = raw.substring(header.find(raw)!!.range.last + 1)
    val start = Regex("""(DL|ID)D[A-Z]{2}""").find(body)?.range?.first ?: (body.indexOf('\n') + 1)
    val fields = body.substring(start).split('\n', '\r', '\u001e').mapNotNull { line ->
        element.find(line.trim())?.let { it.groupValues[1] to it.groupValues[2].trim() }
    }.filter { (_, value) -> value.isNotEmpty() && !value.equals("NONE", true) && !value.equals("unavl", true) }
        .toMap()

    // Version 1 may hold the whole name in DAA ("FAMILY,FIRST,MIDDLE") and the given names in DCT.
    val fullName = fields["DAA"]?.split(',')?.map(String::trim)
    val givenNames = fields["DCT"]?.split(',', ' ')?.filter(String::isNotBlank)
    val familyName = fields["DCS"] ?: fields["DAB"] ?: fullName?.getOrNull(0)
    val firstName = fields["DAC"] ?: givenNames?.firstOrNull() ?: fullName?.getOrNull(1)
    val middleNames = fields["DAD"] ?: givenNames?.drop(1)?.joinToString(" ")?.ifEmpty { null } ?: fullName?.getOrNull(2)
    val idNumber = fields["DAQ"]
    if (idNumber == null && familyName == null) {
        return LicenseParseResult.Failure("The license barcode has no name or license number")
    }
    val country = fields["DCG"]
    // Version 1 and Canadian cards write dates as CCYYMMDD, US cards from version 2 as MMDDCCYY.
    val yearFirst = version == 1 || country == "CAN"
    return LicenseParseResult.Success(
        DriversLicense(
            familyName = familyName,
            firstName = firstName,
            middleNames = middleNames,
            idNumber = idNumber,
            addressStreet = fields["DAG"],
            addressStreet2 = fields["DAH"],
            addressCity = fields["DAI"],
            addressState = fields["DAJ"],
            addressPostalCode = fields["DAK"]?.let(::postalCode),
            country = country,
            dateOfBirth = fields["DBB"]?.let { date(it, yearFirst) },
            expirationDate = fields["DBA"]?.let { date(it, yearFirst) },
        ),
    )
}

private fun date(text: String, yearFirst: Boolean): LocalDate? {
    if (text.length < 8 || !text.take(8).all(Char::isDigit)) return null
    val digits = text.take(8)
    return runCatching {
        if (yearFirst) {
            LocalDate(digits.take(4).toInt(), digits.substring(4, 6).toInt(), digits.substring(6, 8).toInt())
        } else {
            LocalDate(digits.substring(4, 8).toInt(), digits.take(2).toInt(), digits.substring(2, 4).toInt())
        }
    }.getOrNull()
}

/** US ZIP codes come as nine digits, padded with zeros when the card has only five. */
private fun postalCode(text: String): String {
    val code = text.trim()
    if (code.length == 9 && code.all(Char::isDigit)) {
        return if (code.endsWith("0000")) code.take(5) else "${code.take(5)}-${code.drop(5)}"
    }
    return code
}
