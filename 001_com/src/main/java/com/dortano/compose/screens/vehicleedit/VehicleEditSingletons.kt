/*
 * Holds two composable lambdas as fields of a single object, so every read returns the same lambda
 * instance. One lambda shows a button label text inside a row, and the other shows the vehicle
 * image.
 */
package com.dortano.compose.screens.vehicleedit

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.buttonLabel
import com.dortano.compose.generated.resources.vehicle_image
import com.dortano.compose.generated.resources.vehicle_image_description

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

object VehicleEditSingletons {
    @Composable
    private fun RowScope.RowText() {
        Text(
            text = stringResource(Res.string.buttonLabel)
        )
    }

    /**
     * The lambda has a RowScope receiver, so it fits a Row-scoped content slot such as a button's
     * content. It only calls RowText.
     */
    val rowContentLambda: @Composable RowScope.() -> Unit = { RowText() }

    @Composable
    private fun IconImage() {
        // ContentScale.Fit keeps the image's aspect ratio inside the bounds left after the 16 dp
        // padding.
        Image(
            painter = painterResource(Res.drawable.vehicle_image),
            contentDescription = stringResource(Res.string.vehicle_image_description),
            modifier = Modifier.padding(16.dp),
            contentScale = ContentScale.Fit
        )
    }

    val iconLambda: @Composable () -> Unit = { IconImage() }
}
