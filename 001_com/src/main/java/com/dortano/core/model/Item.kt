package com.dortano.core.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Percentage
import com.dortano.core.common.value.Price
import com.dortano.core.common.value.Weight
import com.dortano.core.model.weight.PricingUnit
import io.fluidsonic.currency.Currency
import kotlin.time.Instant

/** A line of a ticket: a weighed commodity with its price and amount, or a rounding adjustment. */
data class Item(
    val id: ItemId,
    val ticketId: TicketId,
    val type: ItemType,
    val commodityId: CommodityId?,
    val categoryId: CategoryId?,
    val name: String?,
    val createdAt: Instant,
    val createdBy: UserId,
    val grossWeight: Weight?,
    val tareWeight: Weight?,
    val deduction: Weight?,
    val contamination: Percentage?,
    val price: Price?,
    val pricingUnit: PricingUnit?,
    val amount: Money,
    val currency: Currency,
    val notes: String?,
    val reconciled: ReconciliationId?,
    val isManualPrice: Boolean,
    val pictures: List<Picture>,
) {
    /** The net weight: gross less tare and deduction. */
    val weight: Weight
        get() = (grossWeight ?: Weight.ZERO) - (tareWeight ?: Weight.ZERO) - (deduction ?: Weight.ZERO)

    val key: String get() = id.toString()
}
