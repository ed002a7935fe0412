/*
 * Draws a 12 dp wide bar in the category's container color from the scope's origin down its full
 * height.
 */
package com.dortano.compose.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.dortano.compose.util.categoryContainerColor

private class CategoryColorBar(
    private val category: com.dortano.core.model.Category,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // A category with no container color draws nothing.
        val color = categoryContainerColor(category) ?: return
        scope.drawRect(
            color = color,
            size = Size(with(scope) { 12.dp.toPx() }, scope.size.height),
        )
    }
}
