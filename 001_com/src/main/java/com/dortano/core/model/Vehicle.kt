package com.dortano.core.model

import kotlin.time.Instant

data class Vehicle(
    val id: VehicleId,
    val accountId: AccountId,
    val customerId: CustomerId,
    val plateNumber: String?,
    val plateState: String?,
    val make: String?,
    val model: String?,
    val color: String?,
    val year: Int?,
    val vin: String?,
    val description: String?,
    val modifiedAt: Instant,
    val deletedAt: Instant?,
) {
    /** Plate, year, make, model and colour, those that are known; the description without them. */
    val key: String get() = id.toString()

    val displayName: String
        get() = listOfNotNull(plateNumber, year?.toString(), make, model, color).filter { it.isNotBlank() }
            .joinToString(" ").ifEmpty { description.orEmpty() }
}
