package com.dortano.compose.status

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dortano.compose.generated.resources.ComposeStringsLabel
import com.dortano.compose.generated.resources.ComposeStringsStatus
import com.dortano.compose.generated.resources.ComposeStringsTotal
import com.dortano.compose.generated.resources.ConnectionIcons
import com.dortano.compose.generated.resources.ConnectionStrings
import com.dortano.compose.generated.resources.DisconnectedStrings
import com.dortano.compose.generated.resources.LoadingIcons
import com.dortano.compose.generated.resources.Res
import com.dortano.core.model.NetworkStatus
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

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

fun connectionStatusOf(
    status: NetworkStatus,
    authenticated: Boolean,
    loading: Boolean,
): ConnectionStatus = when {
    status == NetworkStatus.OFFLINE -> ConnectionStatus.OFFLINE
    !authenticated -> ConnectionStatus.UNAUTHENTICATED
    status == NetworkStatus.DISCONNECTED -> ConnectionStatus.DISCONNECTED
    // LOADING only shows once the network is not offline or disconnected and the user is
    // authenticated.
    loading -> ConnectionStatus.LOADING
    status == NetworkStatus.CONNECTED -> ConnectionStatus.CONNECTED
    else -> ConnectionStatus.CONNECTING
}

/**
 * The when is exhaustive, so a new ConnectionStatus value will not compile until it gets an icon
 * here, a label and a tint.
 */
fun iconFor(status: ConnectionStatus): DrawableResource = when (status) {
    ConnectionStatus.LOADING -> LoadingIcons.loading(Res.drawable)
    ConnectionStatus.CONNECTED -> ConnectionIcons.connected(Res.drawable)
    ConnectionStatus.CONNECTING -> ConnectionIcons.connecting(Res.drawable)
    ConnectionStatus.DISCONNECTED -> ConnectionIcons.disconnected(Res.drawable)
    ConnectionStatus.OFFLINE -> ConnectionIcons.offline(Res.drawable)
    ConnectionStatus.UNAUTHENTICATED -> ConnectionIcons.unauthenticated(Res.drawable)
}

fun labelFor(status: ConnectionStatus): StringResource = when (status) {
    ConnectionStatus.LOADING -> ComposeStringsTotal.loading(Res.string)
    ConnectionStatus.CONNECTED -> ConnectionStrings.connected(Res.string)
    ConnectionStatus.CONNECTING -> ConnectionStrings.connecting(Res.string)
    ConnectionStatus.DISCONNECTED -> DisconnectedStrings.disconnected(Res.string)
    ConnectionStatus.OFFLINE -> ComposeStringsLabel.offline(Res.string)
    ConnectionStatus.UNAUTHENTICATED -> ComposeStringsStatus.unauthenticated(Res.string)
}

/**
 * Composable because the colors come from the current MaterialTheme color scheme.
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
