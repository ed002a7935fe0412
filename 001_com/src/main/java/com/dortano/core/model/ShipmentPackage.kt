package com.dortano.core.model

import com.dortano.core.common.value.Weight
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant

/** A package of one commodity, weighed into inventory and later put on a shipment. */
data class ShipmentPackage(
    val id: PackageId,
    val accountId: AccountId,
    val commodityId: CommodityId?,
    val commodityName: String?,
    val categoryId: CategoryId?,
    val createdAt: Instant,
    val createdBy: UserId,
    val gross: Weight?,
    val tare: Weight?,
    val notes: String?,
    val packageType: PackageType?,
    val reconciled: ReconciliationId?,
    val shipmentId: ShipmentId?,
    val unitOfMeasure: UnitOfMeasure,
    val status: PackageStatus,
    val modifiedAt: Instant,
) {
    /** The short reference shown for the package: the first block of its id. */
    val name: String get() = id.toString().substringBefore('-').uppercase()

    val net: Weight? get() = gross?.let { it - (tare ?: Weight.ZERO) }

    val key: String get() = id.toString()
}
