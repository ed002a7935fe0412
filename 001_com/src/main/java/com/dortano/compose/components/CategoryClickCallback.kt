package com.dortano.compose.components

/**
 * Click callback that reports the category's id.
 */
private class CategoryClickCallback(
    private val onCategoryClicked: (com.dortano.core.model.CategoryId) -> Unit,
    private val category: com.dortano.core.model.Category,
) : () -> Unit {
    /**
     * The whole category is held, but only its id is passed on.
     */
    override fun invoke() = onCategoryClicked(category.id)
}
