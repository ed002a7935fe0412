/*
 * Provides shared pieces of the app's chrome: the top bar for top-level pages, a dialog that takes
 * the whole window, and an effect that maximizes the desktop window. The top bar drives the rail
 * state it is handed, and the dialog lays out its three slots in a column. The effect writes the
 * AWT frame's extendedState and puts the old value back when it leaves composition. The three
 * share no state.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.WideNavigationRailState
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dortano.compose.util.LocalWindow
import kotlinx.coroutines.launch
import java.awt.Frame

/**
 * The top bar of a top-level page. While the navigation suite is a hidden drawer, its menu button
 * opens the drawer; the rails have their own toggle.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    railState: WideNavigationRailState,
    suiteType: NavigationSuiteType,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // expand() suspends while the rail state changes, so the button launches it in a scope tied to
    // this composable; leaving composition cancels an expansion still running.
    val scope = rememberCoroutineScope()
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = {
            if (suiteType == NavigationSuiteType.NavigationDrawer) {
                // The bar shows a menu button only in NavigationDrawer mode; for the rail types
                // the navigation icon slot stays empty.
                IconButton(onClick = { scope.launch { railState.expand() } }) {
                    Icon(Icons.Default.Menu, contentDescription = null)
                }
            }
        },
        actions = actions,
    )
}

/**
 * A dialog that fills the window, for narrow windows: title on top, content in the middle,
 * buttons at the bottom end.
 */
@Composable
fun AdaptiveDialog(
    onDismissRequest: () -> Unit,
    buttons: @Composable () -> Unit,
    title: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false removes the platform's dialog width limit, so together with
    // fillMaxSize below the surface covers the whole window.
    Dialog(onDismissRequest, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp)) {
                Box(Modifier.padding(bottom = 16.dp)) {
                    // title is emitted inside ProvideTextStyle, so any Text in it defaults to
                    // headlineSmall without setting a style itself.
                    ProvideTextStyle(MaterialTheme.typography.headlineSmall, title)
                }
                // weight(1f) gives the content all the height left after the title and buttons,
                // which keeps the button row at the bottom however short the content is.
                Box(Modifier.weight(1f).fillMaxWidth()) { content() }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    buttons()
                }
            }
        }
    }
}

/**
 * Maximizes the app window while composed (a fullscreen route) and restores its state after.
 */
@Composable
fun FullscreenEffect() {
    // The window is acted on only when it is an AWT Frame; for any other window, or none, frame is
    // null and the effect changes nothing.
    val frame = LocalWindow.current as? Frame
    // Keyed on frame: if the window changes, onDispose first restores the old one, and then the
    // new one is maximized.
    DisposableEffect(frame) {
        // The state is read before it is overwritten, so a window that was NORMAL returns to
        // NORMAL and one that was already maximized stays maximized on dispose.
        val previous = frame?.extendedState
        frame?.extendedState = Frame.MAXIMIZED_BOTH
        onDispose {
            if (previous != null) frame?.extendedState = previous
        }
    }
}
