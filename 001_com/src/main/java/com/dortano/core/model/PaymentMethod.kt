/*
 * How a ticket is paid, serialized as lowercase cash or check.
 */
package com.dortano.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethod {
    @SerialName("cash") Cash,
    @SerialName("check") Check,
}
