/*
 * Serializable payload with a package id, an optional commodity id and a creation instant, visible
 * only inside its module.
 */
package com.dortano.core.network.supabase

import com.dortano.core.model.CommodityId
import com.dortano.core.model.PackageId
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id keeps its property name as its JSON key; the other two fields use snake_case names.
 */
@Serializable
internal data class CreatePackage(
    val id: PackageId,
    @SerialName(value = "commodity_id") val commodityId: CommodityId?,
    @SerialName(value = "created_at") val createdAt: Instant,
)
