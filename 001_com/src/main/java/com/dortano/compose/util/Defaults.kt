package com.dortano.compose.util

/**
 * Values settings take while nothing is stored for them.
 */
object Defaults {
    /** Whether the cashier signs a ticket too (preference "cashier_signature_flow"). */
    const val CASHIER_SIGNATURE_ENABLED: Boolean = false
}
