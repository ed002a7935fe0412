package com.dortano.core.model

/** The connection to the backend: none (offline), server unreachable, connecting, or connected. */
enum class NetworkStatus {
    OFFLINE,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
