/*
 * Connection states shown in the UI, each mapped to an icon, label and tint.
 */
package com.dortano.compose.status

enum class ConnectionStatus {
    LOADING,
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    OFFLINE,
    UNAUTHENTICATED,
}
