package com.dortano.compose.session

import androidx.compose.runtime.compositionLocalOf

/**
 * Composition local carrying the active [ActivityCallback] for the current session.
 *
 * Null when no callback is provided.
 */
val LocalActivityCallback = compositionLocalOf<ActivityCallback?> { null }
