/*
 * Immutable snapshot of the category edit screen; changes are made by copying it with new field
 * values.
 */
package com.dortano.compose.screens.category

import com.dortano.core.model.Category
import org.jetbrains.compose.resources.StringResource

data class CategoryUiState(
    val busy: Boolean = false,
    val category: Category? = null,
    val navigateBack: Boolean = false,
    val nameError: StringResource? = null,
    val canEdit: Boolean = false,
)
