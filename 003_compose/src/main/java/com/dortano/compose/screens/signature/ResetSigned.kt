/*
 * Suspends for sixty seconds, then calls setSigned with the given state and true; cancellation
 * during the delay skips that call.
 */
package com.dortano.compose.screens.signature

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

private suspend fun resetSignedAfterDelay(resetState: MutableState<Boolean>) {
    delay(60.seconds)
    setSigned(resetState, true)
}
