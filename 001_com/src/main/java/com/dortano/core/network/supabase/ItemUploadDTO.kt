/*
 * Holds one item record as a serializable data class for kotlinx.serialization, whose SerialName
 * annotations map properties to snake_case keys.
 */
package com.dortano.core.network.supabase

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.MoneySerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
import com.dortano.core.model.TicketId
import com.dortano.core.model.weight.PricingUnit
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers must supply accountId, id, ticketId and createdAt. The other properties default to null,
 * Money.zero() and ItemType.COMMODITY, and decoding falls back to these when a key is absent.
 * Amount goes through MoneySerializer.
 */
@Serializable
internal data class ItemUploadDTO(
    @SerialName("account_id") val accountId: AccountId,
    val id: ItemId,
    @SerialName("ticket_id") val ticketId: TicketId,
    @SerialName("created_at") val createdAt: Instant,
    val unit: PricingUnit? = null,
    @Serializable(with = MoneySerializer::class) val amount: Money = Money.zero(),
    @SerialName("item_type") val itemType: ItemType = ItemType.COMMODITY,
)
