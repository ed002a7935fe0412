package com.dortano.compose.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull

/** This device's session settings: its mode, the PIN length and the idle timeout. */
interface SessionManager2 {
    /** The chosen mode, null until one is chosen. */
    fun deviceModeFlow(): Flow<DeviceMode?>

    fun observeDeviceMode(): Flow<DeviceMode> = deviceModeFlow().filterNotNull()

    suspend fun setDeviceMode(mode: DeviceMode)

    fun pinLength(): Flow<Int>

    /** Makes [pinLength] the length every PIN must have. */
    suspend fun enforce(pinLength: Int)

    /** The idle timeout in minutes; null locks never. */
    fun observeUserCount(): Flow<Int?>

    suspend fun setPendingCount(minutes: Int?)

    /** Whether the device settings are locked against changes here; nothing locks them on the desktop. */
    fun isDeviceSettingsLocked(): Boolean = false
}
