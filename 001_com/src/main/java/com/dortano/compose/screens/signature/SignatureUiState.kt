/*
 * Immutable signature screen state; every field has a default, so SignatureUiState() is the
 * initial state.
 */
package com.dortano.compose.screens.signature

import com.dortano.core.model.Ticket

data class SignatureUiState(
    val ticket: Ticket? = null,
    val tabletModel: String? = null,
    val busy: Boolean = false,
    val cashierFlow: Boolean? = null,
    val finished: Boolean = false,
)
