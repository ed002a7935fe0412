package com.dortano.compose.session.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfoV2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.rememberViewModelStoreOwner
import com.dortano.compose.app.AppGraph
import com.dortano.compose.session.DeviceMode
import com.dortano.compose.util.LocalWindowInfo
import com.dortano.core.model.AccountId
import com.dortano.core.model.UserId

/**
 * Root of the session UI. Shows the device-mode picker until a device mode is
 * known, then the session shell for that mode.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
@Composable
fun SessionRoot(
    appGraph: AppGraph,
    initialDeviceMode: DeviceMode?,
    onAuthenticated: @Composable (UserId, AccountId) -> Unit,
) {
    // Until the flow emits, initialDeviceMode decides what is shown, and null shows the picker.
    val deviceMode by appGraph.sessionManager.deviceModeFlow.collectAsState(initial = initialDeviceMode)

    // Expose the current adaptive window info to the rest of the UI.
    val adaptiveInfo = currentWindowAdaptiveInfoV2()
    CompositionLocalProvider(LocalWindowInfo provides adaptiveInfo) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keyed by mode so each mode gets its own ViewModelStoreOwner.
            key(deviceMode) {
                // Bound to a local because a delegated property cannot be smart-cast, and the else
                // branch needs a non-null mode.
                when (val mode = deviceMode) {
                    null -> DeviceModePickerScreen(sessionManager = appGraph.sessionManager)
                    else -> {
                        // Remembered inside the key, so switching device mode drops this owner and
                        // creates a new one, and ViewModels from the previous mode are not reused.
                        val owner = rememberViewModelStoreOwner(LocalViewModelStoreOwner.current)
                        // viewModel() calls inside SessionShell resolve against the mode-scoped
                        // owner, not the outer one.
                        CompositionLocalProvider(
                            LocalViewModelStoreOwner provides owner,
                        ) {
                            SessionShell(
                                deviceMode = mode,
                                appGraph = appGraph,
                                onAuthenticated,
                            )
                        }
                    }
                }
            }
        }
    }
}
