/*
 * Describes one commodity record exchanged over the network and handled with
 * kotlinx.serialization, where @SerialName maps each snake_case key to a camelCase property and
 * id, name, purchasable and sellable keep their property names as keys.
 */
package com.dortano.core.network.model

import com.dortano.core.model.AccountId
import com.dortano.core.model.CategoryId
import com.dortano.core.model.CommodityId
import com.dortano.core.model.weight.UnitOfMeasure
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so by default decoding fails if any key is missing, even for
 * nullable fields such as deleted_at.
 */
@Serializable
data class CommodityDTO(
    val id: CommodityId,
    @SerialName(value = "account_id")
    val accountId: AccountId,
    @SerialName("button_name")
    val buttonName: String?,
    @SerialName(value = "category_id")
    val categoryId: CategoryId,
    val name: String,
    @SerialName(value = "unit_of_measure")
    val unitOfMeasure: UnitOfMeasure,
    @SerialName(value = "is_vehicle")
    val isVehicle: Boolean,
    @SerialName(value = "text_color")
    val textColor: String?,
    @SerialName(value = "background_color")
    val backgroundColor: String?,
    val purchasable: Boolean,
    val sellable: Boolean,
    @SerialName(value = "public_price")
    val publicPrice: Boolean,
    @SerialName(value = "modified_at")
    val modifiedAt: Instant,
    @SerialName(value = "deleted_at")
    val deletedAt: Instant?,
)
