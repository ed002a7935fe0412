package com.dortano.core.domain.service

import com.dortano.core.preferences.PreferenceManager
import dev.zacsweers.metro.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** This device's settings in the preferences store. */
@Inject
class DeviceSettings(private val preferences: PreferenceManager, private val scope: CoroutineScope) {
    /** Forgets the device's choices (location, printers, scale, cameras, display); its id stays. */
    fun clear() {
        scope.launch { preferences.clear() }
    }
}
