package com.dortano.compose.session

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Blocking read of the current device mode. */
internal fun readDeviceMode(state: CommodityState): DeviceMode? =
    runBlocking { state.deviceModeFlow().first() }
