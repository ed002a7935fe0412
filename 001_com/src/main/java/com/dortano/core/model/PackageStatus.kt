/*
 * The states a package can take, each serialized as its lower snake_case name, such as in_transit.
 */
package com.dortano.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PackageStatus {
    @SerialName("draft") DRAFT,
    @SerialName("unassigned") UNASSIGNED,
    @SerialName("assigned") ASSIGNED,
    @SerialName("in_transit") IN_TRANSIT,
    @SerialName("delivered") DELIVERED,
    @SerialName("lost") LOST,
}
