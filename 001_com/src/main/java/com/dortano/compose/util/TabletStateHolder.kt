package com.dortano.compose.util

import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Inert implementation: reports no connection and ignores all calls.
internal class TabletStateHolder : TabletInput {

    /**
     * Fixed at 2f and never updated.
     */
    private val zoom = MutableStateFlow(2f)
    override fun pressureFlow(): StateFlow<Float> = zoom

    /**
     * Stays None, so observers never see a connection.
     */
    private val connection = MutableStateFlow(TabletConnection.None)
    override val connectionFlow: StateFlow<TabletConnection> = connection

    /**
     * Returns at once, so callers never suspend here.
     */
    override suspend fun awaitReady() {}

    override fun setCallbacks(
        onStart: () -> Unit,
        onEnd: () -> Unit,
        onMove: (Offset) -> Unit,
        onHover: (Offset) -> Unit,
        onCancel: () -> Unit,
    ) {}

    override fun setBounds(width: Int, height: Int) {}

    override fun reset() {}

    override fun setSignatureMessage(text: String) {}
}
