/*
 * Wraps a category and a callback into a no-argument function that reports the category's id.
 */
package com.dortano.compose.components

private class CategoryClickAction(
    private val onCategoryClicked: (com.dortano.core.model.CategoryId) -> Unit,
    private val category: com.dortano.core.model.Category,
) : () -> Unit {
    override fun invoke() = onCategoryClicked(category.id)
}
