package com.dortano.compose.util

import androidx.compose.ui.graphics.Color
import com.dortano.core.model.Category
import com.dortano.core.model.Commodity

// Colors are stored as hexadecimal ARGB strings; unparsable values yield null.
public fun Commodity.getAccentColor(): Color? = this.textColor?.toLongOrNull(16)?.let { Color(it) }

public fun Commodity.getBaseColor(): Color? = this.backgroundColor?.toLongOrNull(16)?.let { Color(it) }

public fun Category.getAccentColor(): Color? = this.textColor?.toLongOrNull(16)?.let { Color(it) }

public fun Category.getBaseColor(): Color? = this.backgroundColor?.toLongOrNull(16)?.let { Color(it) }

/**
 * Only a null buttonName falls back to name.
 */
public val Commodity.label: String
    get() = this.buttonName ?: this.name
