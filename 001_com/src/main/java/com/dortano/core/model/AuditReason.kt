/*
 * The reasons a ticket audit records, serialized as snake_case names such as manual_price.
 */
package com.dortano.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AuditReason {
    @SerialName("manual_price") MANUAL_PRICE,
    @SerialName("expired_license_payment") EXPIRED_LICENSE_PAYMENT,
}
