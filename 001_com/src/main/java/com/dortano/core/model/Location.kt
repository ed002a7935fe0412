/*
 * A yard location of the account, with its address and an optional default price list.
 */
package com.dortano.core.model

import com.dortano.core.model.price.PriceListId
import kotlin.time.Instant

data class Location(
    val id: LocationId,
    val accountId: AccountId,
    val name: String,
    val address: Address,
    val phoneNumber: String?,
    val email: String?,
    val defaultPriceListId: PriceListId?,
    val modifiedAt: Instant,
    val deletedAt: Instant?,
) {
    /**
     * The id as UUID text.
     */
    val key: String get() = id.toString()
}
