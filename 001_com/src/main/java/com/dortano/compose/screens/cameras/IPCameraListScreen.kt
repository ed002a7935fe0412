/*
 * Shows the stored IP cameras from the view model's flow as a clickable list, and turns network
 * discovery on or off to match whether the screen is active. While the screen is inactive, a
 * notice row with a button appears above the list; the button calls either the activate or the
 * reactivate handler. Tapping a camera hands it and the edit callback to the view model. A button
 * at the bottom opens camera creation.
 */
package com.dortano.compose.screens.cameras

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.camera_discovery_notice
import com.dortano.compose.generated.resources.ic_camera_discovered
import com.dortano.compose.generated.resources.ic_camera_onvif
import com.dortano.compose.generated.resources.ic_camera_onvif_discovered
import com.dortano.compose.generated.resources.ip_camera_list_title
import com.dortano.compose.generated.resources.no_ip_cameras
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.SpacedColumn
import com.dortano.compose.components.rememberScreenState
import com.dortano.core.model.IpCameraId

import kotlin.collections.emptyList

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun IPCameraListScreen(
    viewModel: CameraListViewModel,
    editCamera: (IpCameraId) -> Unit,
    navigateBack: () -> Unit,
    navigateToCreate: () -> Unit,
) {
    // The initial empty list means the "no cameras" text shows until the flow emits its first
    // value.
    val cameras: List<CameraListViewModel.CameraProperties> by viewModel.cameras.collectAsState(
        emptyList()
    )
    val screenState = rememberScreenState()
    // Keyed on isActive, so the effect runs once on first composition and again on every change of
    // the flag. Discovery therefore follows the screen state rather than this composable's
    // lifetime.
    LaunchedEffect(screenState.isActive) {
        viewModel.setDiscoveryEnabled(screenState.isActive)
    }
    ScreenScaffold(
        title = stringResource(Res.string.ip_camera_list_title),
        navigateBack = navigateBack,
    ) {
        // The notice and the discovery toggle read the same flag, so the notice is visible exactly
        // while discovery is switched off.
        if (!screenState.isActive) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(Res.string.camera_discovery_notice), modifier = Modifier.weight(1f))
                // After an earlier activation the button calls onReactivate; before any activation
                // it calls onActivate.
                if (screenState.hasActivated) {
                    TextButton(
                        onClick = screenState.onReactivate,
                        content = IPCameraListComposables.rowLabelLambda
                    )
                } else {
                    TextButton(
                        onClick = screenState.onActivate,
                        content = IPCameraListComposables.rowSecondLabelLambda
                    )
                }
            }
        }
        // weight(1f) gives the list all the height left over, which keeps the ActionButton below
        // it at the bottom.
        SpacedColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            if (cameras.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The Text's own align modifier sets its position inside the Box, taking the
                    // place of the Box's TopStart default.
                    Text(
                        text = stringResource(Res.string.no_ip_cameras),
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            } else {
                cameras.forEach { camera ->
                    ListItem(
                        modifier = Modifier.clickable {
                            // The view model gets the edit callback and decides whether and how to
                            // call it with the camera's id.
                            viewModel.selectCamera(camera, editCamera)
                        },
                        headlineContent = {
                            Text(camera.name)
                        },
                        leadingContent = {
                            if (camera.onvifId != null && camera.discovered) {
                                // Icon precedence: a camera with both an onvifId and
                                // discovered=true gets the combined icon. With discovered only it
                                // gets the discovered icon, and with onvifId only it gets the
                                // ONVIF icon. A camera with neither gets no leading icon.
                                Icon(painterResource(Res.drawable.ic_camera_onvif_discovered), contentDescription = null)
                            } else if (camera.discovered) {
                                Icon(painterResource(Res.drawable.ic_camera_discovered), contentDescription = null)
                            } else if (camera.onvifId != null) {
                                Icon(painterResource(Res.drawable.ic_camera_onvif), contentDescription = null)
                            }
                        },
                    )
                }
            }
        }
        // Placed after the column in the scaffold content, so it is drawn below the list whether
        // the list is empty or not.
        ActionButton(IPCameraListComposables.labelLambda, onClick = navigateToCreate)
    }
}
