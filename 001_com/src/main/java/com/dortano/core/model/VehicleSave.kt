/*
 * A vehicle's editable fields as saved, naming the customer ownerId where Vehicle has customerId,
 * and carrying no timestamps.
 */
package com.dortano.core.model

data class VehicleSave(
    val id: VehicleId,
    val accountId: AccountId,
    val ownerId: CustomerId,
    val plateNumber: String?,
    val plateState: String?,
    val make: String?,
    val model: String?,
    val color: String?,
    val year: Int?,
    val vin: String?,
    val description: String?,
)
