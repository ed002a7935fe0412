package com.dortano.compose.screens.scale

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.touchlab.kermit.Logger
import com.dortano.compose.components.ScalePictureRow

/**
 * Renders the body of a single scale widget: the picture row when the style shows a picture,
 * otherwise an empty spacer that keeps the given modifier.
 */
@Composable
internal operator fun ScaleWidgetBody.invoke(modifier: Modifier) {
    Logger.d { "Style: $style" }
    if (style.showPicture) {
        Logger.d { "showing picture/camera" }
        // Both callbacks are remembered, so the row gets the same lambda instances across
        // recompositions until one of their keys changes.
        ScalePictureRow(
            modifier = modifier.padding(vertical = 8.dp),
            items = items,
            camera = camera,
            onCapture = remember(store, session, camera, onCapture, items, item, onValueChange) {
                { picture -> attachPicture(store, session, camera, onCapture, items, item, onValueChange, picture) }
            },
            onInput = remember(onValueChange) {
                { input: String -> onValueChange(input) }
            },
            onPictureClick = onPictureClick
        )
    } else {
        // The caller's modifier is kept, so this slot still takes its size and placement when no
        // picture is shown.
        Spacer(modifier)
    }
}
