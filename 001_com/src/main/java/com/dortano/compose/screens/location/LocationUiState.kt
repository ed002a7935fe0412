/*
 * Immutable snapshot of the location edit screen: busy and navigation flags, the location, its
 * price lists, an optional name error message and whether editing is allowed.
 */
package com.dortano.compose.screens.location

import com.dortano.core.model.Location
import com.dortano.core.model.price.PriceList
import org.jetbrains.compose.resources.StringResource

data class LocationUiState(
    val busy: Boolean = false,
    val location: Location? = null,
    val priceLists: List<PriceList> = emptyList(),
    val navigateBack: Boolean = false,
    val nameError: StringResource? = null,
    val canEdit: Boolean = false
) {
    /** The location and its price lists are loaded together. */
    val loaded: Boolean get() = location != null
}
