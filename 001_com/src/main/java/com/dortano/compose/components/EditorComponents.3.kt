package com.dortano.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dortano.compose.components.camera.CameraContent
import com.dortano.compose.components.camera.CameraState
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.noPictures
import com.dortano.compose.util.DeviceUtils
import com.dortano.core.model.Picture
import org.jetbrains.compose.resources.stringResource

// The PhotoSection composable lays out the photo area: a camera preview while the
// capture view is active, a hint when there are no pictures, or the picture pager
// with its action and delete buttons, plus the auto-capture toggle and capture
// button when DeviceUtils.isTablet() holds.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PhotoSection(
    modifier: Modifier = Modifier,
    cameraState: CameraState,
    captureGuard: CaptureNavigationGuard,
    pictures: List<Picture>,
    isAutoCaptureEnabled: Boolean,
    setAutoCaptureEnabled: (Boolean) -> Unit,
    captureSnapshot: suspend (String) -> Unit,
    viewPicture: (Picture) -> Unit
) {
    // Clip comes before background so the fill takes the small rounded shape instead of spilling
    // past its corners.
    Box(
        modifier = modifier
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceContainerLow),
        contentAlignment = Alignment.TopStart
    ) {
        // Both flags are remembered, so they survive recomposition but reset to false when
        // PhotoSection leaves the composition. Together they decide isCameraContentVisible.
        val showSheet = remember { mutableStateOf(false) }
        val showPhotosSheet = remember { mutableStateOf(false) }

        // The camera preview shows only on tablets. There it appears when either flag is set or
        // there are no pictures, so the empty-list hint below is reached only on non-tablets.
        val isCameraContentVisible =
            DeviceUtils.isTablet() && (showSheet.getBooleanState() || showPhotosSheet.getOtherBooleanState() || pictures.isEmpty())
        // The page count is passed as a lambda, so the pager reads the current size of pictures
        // rather than a count fixed when the state was first remembered.
        val pagerState = rememberPagerState(pageCount = { pictures.listSize() })

        if (isCameraContentVisible) {
            CameraContent(
                modifier = Modifier.fillMaxSize(),
                cameraState = cameraState
            )
        } else if (pictures.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(Res.string.noPictures),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // The delete button receives showPhotosSheet, one of the two flags that switch this
            // area to the camera preview.
            PictureImage.show(
                pictures = pictures,
                modifier = Modifier.fillMaxSize(),
                pagerState = pagerState,
                photo = { picture ->
                    photoActionButton(
                        viewPicture,
                        picture
                    )
                },
                deleteButton = { picture ->
                    photoDeleteButton(
                        showPhotosSheet,
                        picture
                    )
                })
        }

        // The controls exist only on tablets and float at the bottom centre over whichever content
        // is shown.
        if (DeviceUtils.isTablet())
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.align(Alignment.BottomCenter)
            ) {
                ToggleButton(
                    checked = isAutoCaptureEnabled,
                    onCheckedChange = setAutoCaptureEnabled,
                    contentPadding = ButtonDefaults.ButtonWithIconContentPadding
                ) {
                    PhotoSectionRowContent(isAutoCaptureEnabled)
                }

                // The capture button appears only while the preview is visible. It is disabled
                // whenever captureGuard.isBusy is true, so no new capture starts from here until
                // the guard clears.
                if (isCameraContentVisible)
                    FilledTonalButton(
                        onClick = {
                            requestPhotoLabel(
                                captureGuard = captureGuard,
                                pictures = pictures,
                                pagerState = pagerState,
                                captureSnapshot = captureSnapshot,
                                sheetVisible = showSheet,
                                photosVisible = showPhotosSheet
                            )
                        },
                        enabled = !captureGuard.isBusy,
                        contentPadding = ButtonDefaults.ButtonWithIconContentPadding
                    ) {
                        RowIconText()
                    }
                else
                    FilledTonalButton(
                        onClick = {
                            showSheet.showSheet()
                        },
                        enabled = false,
                        contentPadding = ButtonDefaults.ButtonWithIconContentPadding
                    ) {
                        RowIconLabel()
                    }
            }
    }
}
