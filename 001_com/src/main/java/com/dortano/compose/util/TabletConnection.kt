/*
 * Connection states a signature tablet reports through TabletInput.connectionFlow.
 */
package com.dortano.compose.util

enum class TabletConnection {
    None,
    Connecting,
    Connected,
    NotConnected,
    ;
}
