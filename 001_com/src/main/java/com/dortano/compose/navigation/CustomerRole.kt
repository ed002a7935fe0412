/*
 * Enumerates exactly two customer roles, DRIVER and VENDOR, whose ordinals follow declaration
 * order.
 */
package com.dortano.compose.navigation

enum class CustomerRole {
    DRIVER,
    VENDOR
}
