/*
 * Derives one displayable connection state from raw network flags, then maps that state to its
 * drawable, string and theme color. The raw flags go through networkStatusOf into a NetworkStatus.
 * connectionStatusOf combines that with the authentication and loading flags, and its result feeds
 * iconFor, labelFor and tintFor. Both derivation functions are first-match when chains, so the
 * order of their branches decides which condition wins when several hold at once. tintFor reads
 * MaterialTheme, so it can only be called from composable code.
 */
package com.dortano.compose.status

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.connection_status_connected
import com.dortano.compose.generated.resources.connection_status_connecting
import com.dortano.compose.generated.resources.connection_status_disconnected
import com.dortano.compose.generated.resources.connection_status_loading
import com.dortano.compose.generated.resources.connection_status_offline
import com.dortano.compose.generated.resources.connection_status_unauthenticated
import com.dortano.core.model.NetworkStatus
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/**
 * Offline outranks everything, then unreachability, and a reachable but not yet connected link
 * counts as connecting. Example: offline=false, reachable=true, connected=false gives CONNECTING.
 */
fun networkStatusOf(
    offline: Boolean,
    reachable: Boolean,
    connected: Boolean,
): NetworkStatus = when {
    offline -> NetworkStatus.OFFLINE
    !reachable -> NetworkStatus.DISCONNECTED
    connected -> NetworkStatus.CONNECTED
    else -> NetworkStatus.CONNECTING
}

/**
 * Offline is reported even when unauthenticated, but missing authentication hides the
 * disconnected, loading and connected states. Example: CONNECTED with authenticated=false gives
 * UNAUTHENTICATED, while CONNECTED with authenticated=true and loading=true gives LOADING.
 */
fun connectionStatusOf(
    status: NetworkStatus,
    authenticated: Boolean,
    loading: Boolean,
): ConnectionStatus = when {
    status == NetworkStatus.OFFLINE -> ConnectionStatus.OFFLINE
    !authenticated -> ConnectionStatus.UNAUTHENTICATED
    status == NetworkStatus.DISCONNECTED -> ConnectionStatus.DISCONNECTED
    loading -> ConnectionStatus.LOADING
    status == NetworkStatus.CONNECTED -> ConnectionStatus.CONNECTED
    else -> ConnectionStatus.CONNECTING
}

fun iconFor(status: ConnectionStatus): DrawableResource = when (status) {
    ConnectionStatus.LOADING -> Res.drawable.connection_status_loading
    ConnectionStatus.CONNECTED -> Res.drawable.connection_status_connected
    ConnectionStatus.CONNECTING -> Res.drawable.connection_status_connecting
    ConnectionStatus.DISCONNECTED -> Res.drawable.connection_status_disconnected
    ConnectionStatus.OFFLINE -> Res.drawable.connection_status_offline
    ConnectionStatus.UNAUTHENTICATED -> Res.drawable.connection_status_unauthenticated
}

fun labelFor(status: ConnectionStatus): StringResource = when (status) {
    ConnectionStatus.LOADING -> Res.string.connection_status_loading
    ConnectionStatus.CONNECTED -> Res.string.connection_status_connected
    ConnectionStatus.CONNECTING -> Res.string.connection_status_connecting
    ConnectionStatus.DISCONNECTED -> Res.string.connection_status_disconnected
    ConnectionStatus.OFFLINE -> Res.string.connection_status_offline
    ConnectionStatus.UNAUTHENTICATED -> Res.string.connection_status_unauthenticated
}

/**
 * Loading shares the primary color with connected, and unauthenticated shares the error color with
 * disconnected.
 */
@Composable
fun tintFor(status: ConnectionStatus): Color = when (status) {
    ConnectionStatus.LOADING, ConnectionStatus.CONNECTED ->
        MaterialTheme.colorScheme.primary
    ConnectionStatus.CONNECTING -> MaterialTheme.colorScheme.secondary
    ConnectionStatus.DISCONNECTED, ConnectionStatus.UNAUTHENTICATED ->
        MaterialTheme.colorScheme.error
    ConnectionStatus.OFFLINE -> MaterialTheme.colorScheme.onSurface
}
