/*
 * Whether a till station belongs to a single user or is shared, serialized in snake_case.
 */
package com.dortano.core.model.till

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OwnershipMode {
    @SerialName("single_user") SINGLE_USER,
    @SerialName("shared") SHARED,
}
