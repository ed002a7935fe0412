/*
 * Satisfies TabletInput with values that never change, because nothing in the class writes to
 * either MutableStateFlow. The aspect ratio stays 2 and the connection stays
 * TabletConnection.None.
 */
package com.dortano.compose.util

import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Inert implementation: reports no connection and ignores all calls.
internal class TabletStateHolder : TabletInput {

    private val zoom = MutableStateFlow(2f)
    override val aspectRatioFlow: StateFlow<Float> = zoom

    private val connection = MutableStateFlow(TabletConnection.None)
    override val connectionFlow: StateFlow<TabletConnection> = connection

    /**
     * Returns at once, so callers waiting for readiness never suspend here.
     */
    override suspend fun awaitReady() {}

    override fun setCallbacks(
        onClear: () -> Unit,
        onAccept: () -> Unit,
        onPenDown: (Offset) -> Unit,
        onPenMove: (Offset) -> Unit,
        onPenUp: () -> Unit,
    ) {}

    override fun setBounds(width: Int, height: Int) {}

    override fun reset() {}

    override fun setSignatureMessage(message: String?) {}
}
