/*
 * Defines the wire form of a ticket for kotlinx.serialization: snake_case JSON keys are bound to
 * camelCase properties through @SerialName, and identifiers, currency, status and timestamps are
 * decoded directly into their typed model values.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CustomerId
import com.dortano.core.model.DeviceId
import com.dortano.core.model.LocationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.TicketStatus
import com.dortano.core.model.UserId
import com.dortano.core.model.VehicleId
import com.dortano.core.model.price.PriceListId
import io.fluidsonic.currency.CurrencyCode
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TicketDTO(
	val id: TicketId,
	@SerialName("account_id") val accountId: AccountId,
	@SerialName("location_id") val locationId: LocationId,
	@SerialName("serial_number") val serialNumber: Int,
	@SerialName("tentative_serial_number") val tentativeSerialNumber: Int?,
	val currency: CurrencyCode,
	val status: TicketStatus,
	val description: String?,
	@SerialName("customer_id") val driverId: CustomerId?,
	@SerialName("vehicle_id") val vehicleId: VehicleId?,
	@SerialName("vendor_id") val vendorId: CustomerId?,
	@SerialName("price_list_id") val priceListId: PriceListId?,
	@SerialName("created_at") val createdAt: Instant,
	@SerialName("modified_at") val modifiedAt: Instant,
	@SerialName("modified_by_user_id") val modifiedByUserId: UserId,
	@SerialName("active_device_id") val activeDeviceId: DeviceId?,
)
