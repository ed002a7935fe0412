/*
 * Composition locals through which composables read a session view model and a PIN-length
 * controller supplied higher in the tree.
 */
package com.dortano.compose.session

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Both default to null, so composables read outside a provider must handle their absence.
 */
val localAccountSessionProvider: ProvidableCompositionLocal<SessionViewModel?> =
    compositionLocalOf<SessionViewModel?> { null }

val localAccountSettingsProvider: ProvidableCompositionLocal<PinLengthController?> =
    compositionLocalOf<PinLengthController?> { null }
