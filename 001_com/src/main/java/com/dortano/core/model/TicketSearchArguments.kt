package com.dortano.core.model

import com.dortano.core.common.value.Money
import com.dortano.core.common.value.Weight
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/** A ticket search: the text, the order, and the filters on tickets and on their items. */
@Serializable
data class TicketSearchArguments(
    val text: String = "",
    val sortBy: TicketSort = TicketSort.DATE_NEWEST,
    val status: TicketStatus? = null,
    val startDate: LocalDate? = null,
    val endDate: LocalDate? = null,
    val minTicketAmount: Money? = null,
    val maxTicketAmount: Money? = null,
    val categoryId: CategoryId? = null,
    val commodityId: CommodityId? = null,
    val minGross: Weight? = null,
    val maxGross: Weight? = null,
    val minNet: Weight? = null,
    val maxNet: Weight? = null,
    val minAmount: Money? = null,
    val maxAmount: Money? = null,
)

/** No text, no filter and the default order. */
fun TicketSearchArguments.isDefault(): Boolean = this == TicketSearchArguments()
