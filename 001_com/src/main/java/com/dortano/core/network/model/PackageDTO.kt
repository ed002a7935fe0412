/*
 * Describes one package record as exchanged over the network, mapping each JSON key to a typed
 * identifier, timestamp, weight or enum value through kotlinx.serialization.
 */
package com.dortano.core.network.model

import com.dortano.core.common.value.Weight
import com.dortano.core.common.value.WeightSerializer
import com.dortano.core.model.AccountId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId
import com.dortano.core.model.PackageStatus
import com.dortano.core.model.PackageType
import com.dortano.core.model.ReconciliationId
import com.dortano.core.model.ShipmentId
import com.dortano.core.model.UserId
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PackageDTO(

    val id: PackageId,

    @SerialName("account_id")
    val accountId: AccountId,

    @SerialName("commodity_id")
    val commodityId: CommodityId?,

    @SerialName("created_at")
    val createdAt: Instant,

    @SerialName("created_by_user_id")
    val createdBy: UserId,

    @SerialName("deleted_at")
    val deletedAt: Instant?,

    @Serializable(with = WeightSerializer::class)
    val gross: Weight?,

    @SerialName("modified_at")
    val modifiedAt: Instant,

    val notes: String?,

    @SerialName("package_type")
    val packageType: PackageType?,

    @Serializable(with = WeightSerializer::class)
    val tare: Weight?,

    val reconciled: ReconciliationId?,

    @SerialName("bol_id")
    val shipmentId: ShipmentId?,

    @SerialName("unit_of_measure")
    val unitOfMeasure: UnitOfMeasure,

    val status: PackageStatus
)
