/*
 * A named price list of an account; isDefault marks it as the default list.
 */
package com.dortano.core.model.price

import com.dortano.core.model.AccountId
import kotlin.time.Instant

data class PriceList(
    val id: PriceListId,
    val accountId: AccountId,
    val name: String,
    val isDefault: Boolean,
    val modifiedAt: Instant,
)
