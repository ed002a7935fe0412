/*
 * Describes one item record exchanged with the network layer, encoded and decoded through
 * kotlinx.serialization, with no logic of its own beyond mapping wire keys to typed values.
 * Multi-word properties use snake_case keys through @SerialName, and contamination goes through
 * PercentageAsFractionSerializer instead of Percentage's default form.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.PercentageAsFractionSerializer
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ItemId
import com.dortano.core.model.ItemType
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.TicketId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.PricingUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * No property has a default, so under default Json settings every key must appear when decoding;
 * nullable ones such as commodity_id or deleted_at may carry null, while created_at, modified_at,
 * is_manual_price and item_type need real values.
 */
@Serializable
data class ItemDTO(
    val id: ItemId,
    @SerialName("account_id")
    val accountId: AccountId,
    @SerialName("ticket_id")
    val ticketId: TicketId,
    @SerialName("commodity_id")
    val commodityId: CommodityId?,
    @SerialName("created_at")
    val createdAt: Instant,
    @SerialName("created_by_user_id")
    val createdById: UserId,
    val gross: Weight?,
    val tare: Weight?,
    val deduction: Weight?,
    @Serializable(with = PercentageAsFractionSerializer::class)
    val contamination: Percentage?,
    val price: Price?,
    val unit: PricingUnit?,
    val charge: Money?,
    val notes: String?,
    val reconciled: ReconciliationId?,
    @SerialName("modified_at")
    val modifiedAt: Instant,
    @SerialName("deleted_at")
    val deletedAt: Instant?,
    @SerialName("is_manual_price")
    val isManualPrice: Boolean,
    @SerialName("item_type")
    val itemType: ItemType,
    val amount: Money?
)
