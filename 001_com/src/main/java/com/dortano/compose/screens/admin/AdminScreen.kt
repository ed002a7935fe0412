/*
 * Lays out the admin tab as a top bar over a column of six preference rows, each of which opens
 * one admin screen through the callback it is given. The rail state and suite type are passed only
 * to the top bar. The screen keeps no state of its own, so where each row leads is decided wholly
 * by the caller's callbacks.
 */
package com.dortano.compose.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.WideNavigationRailState
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.dortano.compose.components.AppTopBar
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.admin_main
import com.dortano.compose.generated.resources.camera_settings
import com.dortano.compose.generated.resources.connection_status
import com.dortano.compose.generated.resources.failed_changes
import com.dortano.compose.generated.resources.ip_camera_list_title
import com.dortano.compose.generated.resources.pending_changes
import com.dortano.compose.generated.resources.user_list
import me.zhanghai.compose.preference.Preference
import me.zhanghai.compose.preference.ProvidePreferenceTheme
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** The admin tab: links to the admin screens (users, cameras, the connection and the changes not yet uploaded). */
@Composable
fun AdminScreen(
    navigateToUserList: () -> Unit,
    navigateToCameraSettings: () -> Unit,
    navigateToIPCameraList: () -> Unit,
    navigateToStatus: () -> Unit,
    navigateToPendingChanges: () -> Unit,
    navigateToFailedChanges: () -> Unit,
    railState: WideNavigationRailState,
    suiteType: NavigationSuiteType,
) {
    Column {
        // The top bar sits outside ProvidePreferenceTheme, so only the link rows take the
        // preference styling.
        AppTopBar(title = stringResource(Res.string.admin_main), railState = railState, suiteType = suiteType)
        ProvidePreferenceTheme {
            // The rows appear in this order. Each one pairs a title resource and an icon with one
            // navigation callback, so a new link needs both a parameter and a row here.
            SpacedColumn {
                AdminLink(Res.string.user_list, Icons.Default.AccountBox, navigateToUserList)
                AdminLink(Res.string.camera_settings, Icons.Default.Search, navigateToCameraSettings)
                AdminLink(Res.string.ip_camera_list_title, Icons.Default.Videocam, navigateToIPCameraList)
                AdminLink(Res.string.connection_status, Icons.Default.Info, navigateToStatus)
                AdminLink(Res.string.pending_changes, Icons.Default.Refresh, navigateToPendingChanges)
                AdminLink(Res.string.failed_changes, Icons.Default.Error, navigateToFailedChanges)
            }
        }
    }
}

/**
 * A single tappable row. Its title is resolved from the string resource at composition, and its
 * icon has no content description of its own.
 */
@Composable
private fun AdminLink(title: StringResource, icon: ImageVector, onClick: () -> Unit) {
    Preference(
        title = { Text(stringResource(title)) },
        icon = { Icon(icon, contentDescription = null) },
        onClick = onClick,
    )
}
