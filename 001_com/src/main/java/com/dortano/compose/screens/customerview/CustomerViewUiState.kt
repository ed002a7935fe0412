/*
 * Immutable screen state with two boolean flags, both false by default.
 */
package com.dortano.compose.screens.customerview

data class CustomerViewUiState(
    val busy: Boolean = false,
    val navigateBack: Boolean = false,
)
