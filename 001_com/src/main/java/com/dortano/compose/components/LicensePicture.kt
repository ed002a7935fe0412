/*
 * Shows a clickable, rounded, slightly elevated surface for one license picture slot. It shows a
 * newly chosen file if there is one, then the stored picture, and otherwise a centered label with
 * an empty-photo message. The caller supplies the modifier that sizes it and the click action, and
 * the composable keeps no state of its own.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.empty_photo
import com.dortano.core.model.Picture
import kotlinx.io.files.Path
import java.io.File
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun LicensePicture(
    modifier: Modifier,
    picture: Picture?,
    updatedPicture: Path?,
    label: String,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        tonalElevation = 2.dp,
    ) {
        // The updated picture wins over the saved one; without either, the label is shown as a placeholder
        when {
            // The Path goes to AsyncImage as a java.io.File built from its string form, with a
            // null content description.
            updatedPicture != null -> AsyncImage(File(updatedPicture.toString()), null)
            picture != null -> PictureView(picture = picture)
            else -> {
                // fillMaxSize lets the placeholder fill the whole surface, so centering puts both
                // texts in the middle of the slot.
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.padding(end = 8.dp),
                        style = MaterialTheme.typography.displayMedium
                    )
                    // The localized empty-photo message sits under the large label.
                    Text(text = stringResource(Res.string.empty_photo))
                }
            }
        }
    }
}
