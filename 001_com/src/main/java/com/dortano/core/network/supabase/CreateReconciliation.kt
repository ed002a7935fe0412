/*
 * Describes a new reconciliation record for serialization, with commodityId and createdAt written
 * under snake_case keys and the other fields under their own names.
 */
package com.dortano.core.network.supabase

import com.dortano.core.common.value.Weight
import com.dortano.core.model.CommodityId
import com.dortano.core.model.ReconciliationId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Being private, this type can only be built or encoded from inside this file; notes may be null.
 */
@Serializable
private data class CreateReconciliation(
    val id: ReconciliationId,
    @SerialName("commodity_id")
    val commodityId: CommodityId,
    val amount: Weight,
    val adjustment: Weight,
    val notes: String?,
    @SerialName("created_at")
    val createdAt: Instant,
)
