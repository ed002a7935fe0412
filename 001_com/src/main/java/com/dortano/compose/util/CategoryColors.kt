package com.dortano.compose.util

import androidx.compose.ui.graphics.Color
import com.dortano.core.model.Category

// Like the commodity colours, a category's colours are hexadecimal ARGB strings; unparsable
// values yield null.
fun categoryContainerColor(category: Category): Color? = category.backgroundColor?.toLongOrNull(16)?.let { Color(it) }

fun categoryContentColor(category: Category): Color? = category.textColor?.toLongOrNull(16)?.let { Color(it) }
