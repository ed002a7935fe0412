package com.dortano.core.model

import com.dortano.core.common.value.Weight
import kotlin.time.Instant

/** A count of a commodity's stock: the [amount] found and the [adjustment] it made to the books. */
data class Reconciliation(
    val id: ReconciliationId,
    val commodityId: CommodityId,
    val createdAt: Instant,
    val createdBy: UserId,
    val amount: Weight,
    val adjustment: Weight,
    val notes: String?,
)
