/*
 * Holds a file-private device mode, read through a getter; starts null.
 */
package com.dortano.compose.session

private var currentMode: DeviceMode? = null

fun getCurrentMode(): DeviceMode? {
    return currentMode
}
