/*
 * Defines the shape of an inventory reconciliation record as it is sent over the network,
 * converted to and from serialized form by kotlinx.serialization.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.WeightSerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.UserId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties marked with SerialName use snake_case keys, and the others keep their property names.
 * Both amount and adjustment are written and read through WeightSerializer, and notes may be null.
 */
@Serializable
data class InventoryReconciliationDTO(
    val id: ReconciliationId,
    @SerialName("account_id") val accountId: AccountId,
    @SerialName("created_at") val createdAt: Instant,
    @SerialName("created_by_user_id") val createdBy: UserId,
    @SerialName("commodity_id") val commodityId: CommodityId,
    @Serializable(WeightSerializer::class) val amount: Weight,
    @Serializable(WeightSerializer::class) val adjustment: Weight,
    val notes: String?,
)
