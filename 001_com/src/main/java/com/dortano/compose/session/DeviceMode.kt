package com.dortano.compose.session

/** How this device is used: one user who stays signed in, or employees who unlock with a card or PIN. */
enum class DeviceMode {
    SINGLE_USER,
    MULTI_USER,
}
