package com.dortano.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The account's subscription status, as the access token's app_metadata.subscription_status
 * carries it. Active, trialing and past-due accounts may use the program; the others are shown
 * the account-inactive screen.
 */
@Serializable
enum class AccountStatus(val value: String) {
    @SerialName("active") ACTIVE("active"),
    @SerialName("trialing") TRIALING("trialing"),
    @SerialName("past_due") PAST_DUE("past_due"),
    @SerialName("incomplete") INCOMPLETE("incomplete"),
    @SerialName("incomplete_expired") INCOMPLETE_EXPIRED("incomplete_expired"),
    @SerialName("unpaid") UNPAID("unpaid"),
    @SerialName("canceled") CANCELED("canceled"),
    @SerialName("paused") PAUSED("paused"),
    ;

    fun isValid(): Boolean = this == ACTIVE || this == TRIALING || this == PAST_DUE

    companion object {
        /** The status named [value]; throws IllegalArgumentException for an unknown one. */
        fun fromValue(value: String): AccountStatus =
            requireNotNull(fromString(value)) { "Unknown account status: $value" }

        /** The status named [value], or null for an unknown one. */
        fun fromString(value: String): AccountStatus? = entries.firstOrNull { it.value == value }
    }
}
