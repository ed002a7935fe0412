package com.dortano.compose.util

import androidx.compose.ui.graphics.Color
import com.dortano.core.model.Commodity
import com.dortano.core.model.CommodityGroup

// Colors are stored as hexadecimal ARGB strings; unparsable values yield null.
public fun Commodity.getAccentColor(): Color? = this.accentHex?.toLongOrNull(16)?.let { Color(it) }

public fun Commodity.getBaseColor(): Color? = this.baseHex?.toLongOrNull(16)?.let { Color(it) }

public fun CommodityGroup.getAccentColor(): Color? = this.accentHex?.toLongOrNull(16)?.let { Color(it) }

public fun CommodityGroup.getBaseColor(): Color? = this.baseHex?.toLongOrNull(16)?.let { Color(it) }

/**
 * Only a null displayLabel falls back to name.
 */
public val Commodity.label: String
    get() = this.displayLabel ?: this.name
