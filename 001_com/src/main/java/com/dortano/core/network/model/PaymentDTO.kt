/*
 * Describes a payment record as it crosses the network; kotlinx.serialization maps its snake_case
 * keys onto camelCase properties.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.PaymentId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without SerialName, such as id and void, use the property name. The payment_type key fills
 * paymentMethod, amount goes through MoneySerializer, and only referenceNumber may be null.
 */
@Serializable
data class PaymentDTO(
    val id: PaymentId,
    @SerialName("account_id") val accountId: AccountId,
    @Serializable(with = MoneySerializer::class)
    val amount: Money,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("created_by_user_id") val createdBy: UserId,
    @SerialName("modified_at") val modifiedAt: Instant,
    @SerialName("ticket_id") val ticketId: TicketId,
    @SerialName("payment_type") val paymentMethod: PaymentMethod,
    @SerialName("reference_number") val referenceNumber: String?,
    val void: Boolean
)
