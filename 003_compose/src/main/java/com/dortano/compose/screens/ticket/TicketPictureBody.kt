package com.dortano.compose.screens.ticket

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import com.dortano.compose.components.PictureView
import com.dortano.core.model.Picture

/**
 * Composable body that shows a picture inside a box, with a button that appears only when the
 * picture is editable.
 */
internal class TicketPictureBody(
    private val picture: Picture,
    private val isEditable: Boolean,
    private val onClick: () -> Unit
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Box holding the picture and the optional overlay button. The box receives the plain
        // modifier, so any sizing comes from its content.
        Box(Modifier, contentAlignment = Alignment.TopStart) {
            val pictureModifier = Modifier.fillMaxSize()
            // The picture, the modifier and the content scale are the only arguments passed
            // explicitly.
            PictureView(picture, pictureModifier, contentScale = ContentScale.Crop)
            if (isEditable) {
                // The button is emitted after the picture in the same box, so it is placed on top
                // of the picture.
                val buttonModifier = Modifier.align(Alignment.BottomCenter)
                IconButton(onClick, buttonModifier, content = TicketScreenComposables.iconSpacer)
            }
        }
    }
}
