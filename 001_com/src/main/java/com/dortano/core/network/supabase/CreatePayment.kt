/*
 * Describes a payment against a ticket as a serializable record, mapping each field to a
 * snake_case key such as ticket_id or created_at.
 */
package com.dortano.core.network.supabase

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.PaymentId
import com.dortano.core.model.PaymentMethod
import com.dortano.core.model.TicketId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The amount is encoded through MoneySerializer rather than Money's own serial form, and
 * referenceNumber is nullable so a payment can be built without a reference.
 */
@Serializable
private data class CreatePayment(
    val id: PaymentId,
    @SerialName("ticket_id")
    val ticketId: TicketId,
    @SerialName("amount")
    @Serializable(with = MoneySerializer::class)
    val amount: Money,
    @SerialName("payment_type")
    val paymentType: PaymentMethod,
    @SerialName("reference_number")
    val referenceNumber: String?,
    @SerialName("created_at")
    val createdAt: Instant,
)
