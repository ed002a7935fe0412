/*
 * Shows one picture filling a zoomable area inside a scaffold with a resource title and back
 * navigation. The view model fetches the picture's file path in a coroutine, and the top bar's
 * actions show it once it arrives.
 */
package com.dortano.compose.screens.picture

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.title
import com.dortano.compose.components.PathTitle
import com.dortano.compose.components.PictureView
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.components.ZoomableBox
import com.dortano.core.model.Picture

import kotlinx.io.files.Path

import org.jetbrains.compose.resources.stringResource

@Composable
fun PictureScreen(
    picture: Picture,
    viewModel: PictureViewModel,
    navigateBack: () -> Unit
) {
    // Starts as null, so PathTitle gets null until loadPicture returns; remember keeps the value
    // across recompositions.
    val path = remember { mutableStateOf<Path?>(null) }

    // Resolve the picture's file path again whenever the picture changes
    LaunchedEffect(picture) {
        // A new picture cancels the running load before starting another, so an older result
        // cannot overwrite the newer path.
        path.value = viewModel.loadPicture(picture)
    }

    ScreenScaffold(title = stringResource(Res.string.title), navigateBack = navigateBack, actions = { PathTitle(path.value) }) {
        ZoomableBox(minScale = 1f) {
            // graphicsLayer applies zoom and pan at draw time, so changes to scale and offset do
            // not remeasure the view.
            PictureView(
                picture = picture,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale,
                        scaleY = scale,
                        translationX = offsetX,
                        translationY = offsetY
                    )
            )
        }
    }
}
