/*
 * Holds one location record, with its owning account, address and contact details, an optional
 * default price list, and modification and deletion timestamps, in a form that
 * kotlinx.serialization can encode and decode.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.LocationId
import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class LocationDTO(
    val id: LocationId,
    @SerialName("account_id") val accountId: AccountId,
    val name: String,
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
    @SerialName("phone_number") val phoneNumber: String?,
    val email: String?,
    @SerialName("default_price_list_id")
    val defaultPriceListId: PriceListId?,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("deleted_at") val deletedAt: Instant?,
)
