package com.dortano.core.component

import com.dortano.compose.util.SnackbarMessageQueue
import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject

/** The device's settings and the app-wide snackbar queue. */
@Inject
class CoreComponent(
    val preferenceManager: PreferenceManager,
    val messages: SnackbarMessageQueue,
)
