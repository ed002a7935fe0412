/*
 * Supplies an optional Profile to composables; reads outside any provider return null.
 */
package com.dortano.compose.util

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.dortano.core.model.Profile

public val LocalNullable: ProvidableCompositionLocal<Profile?> = compositionLocalOf { null }
