/*
 * Persists the device's mode, PIN length and idle timeout in a Preferences DataStore and exposes
 * each one as a Flow. Writes go through store.edit with the companion's keys. Reads wrap
 * store.data in a per-setting flow and pass it through distinctUntilChanged, so collectors see a
 * value again only when it changes. The injected constructor builds the store over a file in the
 * app data directory, while the primary constructor accepts any store.
 */
package com.dortano.compose.session

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dortano.core.common.AppConfig
import dev.zacsweers.metro.AppScope
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.SingleIn
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The device's session settings, kept in session.preferences_pb in the app's data folder. */
@SingleIn(AppScope::class)
class CommodityState(private val store: DataStore<Preferences>) : SessionManager2 {

    /**
     * Builds the store over session.preferences_pb in the data directory. The SingleIn scope keeps
     * one instance of this class, and so one store over that file.
     */
    @Inject
    constructor(appConfig: AppConfig) :
        this(PreferenceDataStoreFactory.create { File(appConfig.dataDirectory().toString(), "session.preferences_pb") })

    /**
     * Maps the stored name back to a DeviceMode. A missing value, or a name that no entry matches,
     * gives null, so renaming an enum entry makes a stored mode read as not chosen.
     */
    override fun deviceModeFlow(): Flow<DeviceMode?> =
        PreferenceKeyFlow(store.data).map { name -> DeviceMode.entries.firstOrNull { it.name == name } }.distinctUntilChanged()

    override suspend fun setDeviceMode(mode: DeviceMode) {
        store.edit { it[preferenceKey()] = mode.name }
    }

    override fun pinLength(): Flow<Int> = PinLengthFlow(store.data).distinctUntilChanged()

    override suspend fun enforce(pinLength: Int) {
        store.edit { it[pinLengthKey()] = pinLength }
    }

    override fun observeUserCount(): Flow<Int?> = PreferenceValueFlow(store.data).distinctUntilChanged()

    override suspend fun setPendingCount(minutes: Int?) {
        // Null removes the key instead of storing a value, so no timeout stays stored.
        store.edit { if (minutes == null) it.remove(preferenceValueKey()) else it[preferenceValueKey()] = minutes }
    }

    companion object {
        private val DEVICE_MODE = stringPreferencesKey("device_mode")
        private val PIN_LENGTH = intPreferencesKey("pin_length")
        private val IDLE_TIMEOUT = intPreferencesKey("idle_timeout_minutes")

        fun preferenceKey(): Preferences.Key<String> = DEVICE_MODE

        fun pinLengthKey(): Preferences.Key<Int> = PIN_LENGTH

        fun preferenceValueKey(): Preferences.Key<Int> = IDLE_TIMEOUT
    }
}
