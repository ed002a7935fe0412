package com.dortano.compose.components

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The update that the start-up check found, for the top bar's reminder; [show] opens the update
 * dialog again.
 */
class UpdateReminder(private val show: () -> Unit) {
    private val pending = MutableStateFlow<PendingUpdate?>(null)

    fun pendingUpdate(): StateFlow<PendingUpdate?> = pending.asStateFlow()

    fun showPendingUpdate() = show()

    fun offer(update: PendingUpdate) {
        pending.value = update
    }
}

/** An available [version]; ready once its file is downloaded and waits for a restart. */
class PendingUpdate(val version: String, private val downloaded: Boolean) {
    fun isReady(): Boolean = downloaded
}

/** The app's update reminder; null where no update check runs. */
val LocalUpdateReminder = staticCompositionLocalOf<UpdateReminder?> { null }
