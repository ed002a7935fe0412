/*
 * Holds a refreshing flag and an optional outcome, defaulting to false and null.
 */
package com.dortano.compose.session

data class AccountStatusRefresh(val isRefreshing: Boolean = false, val outcome: Outcome? = null) {
    enum class Outcome {
        STILL_INACTIVE,
        FAILED,
    }
}
