package com.dortano.core.model

import kotlinx.datetime.LocalDate

/** What the barcode on a driver's license holds. */
data class DriversLicense(
    val familyName: String?,
    val firstName: String?,
    val middleNames: String?,
    val idNumber: String?,
    val addressStreet: String?,
    val addressStreet2: String?,
    val addressCity: String?,
    val addressState: String?,
    val addressPostalCode: String?,
    val country: String?,
    val dateOfBirth: LocalDate?,
    val expirationDate: LocalDate?,
)
