/*
 * A buyer that shipments go to, with its address held as one Address.
 */
package com.dortano.core.model

import kotlin.time.Instant

data class Buyer(
    val id: BuyerId,
    val accountId: AccountId,
    val name: String,
    val accountNumber: String?,
    val taxId: String?,
    val address: Address,
    val phoneNumber: String?,
    val email: String?,
    val modifiedAt: Instant,
) {
    /**
     * The id as UUID text.
     */
    val key: String get() = id.toString()
}
