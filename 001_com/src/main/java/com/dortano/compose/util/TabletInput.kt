/*
 * Contract for a signature tablet: it exposes aspect ratio and connection state as flows, sends
 * pen and button events through callbacks, and accepts bounds and a message.
 */
package com.dortano.compose.util

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.StateFlow

interface TabletInput {
    val aspectRatioFlow: StateFlow<Float>

    val connectionFlow: StateFlow<TabletConnection>

    suspend fun awaitReady()

    fun setCallbacks(
        onClear: () -> Unit,
        onAccept: () -> Unit,
        onPenDown: (Offset) -> Unit,
        onPenMove: (Offset) -> Unit,
        onPenUp: () -> Unit,
    )

    fun setBounds(width: Int, height: Int)

    fun reset()

    fun setSignatureMessage(message: String?)
}
