package com.dortano.compose.screens.vehicleedit

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.vehicle_edit_icon_description
import com.dortano.compose.generated.resources.vehicle_edit_title

object VehicleEditComposables {
    /**
     * The RowScope argument is ignored; only the vehicle_edit_title string is shown.
     */
    val vehicleEditTitle: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(Res.string.vehicle_edit_title))
    }

    /**
     * Takes no argument, unlike the title, so this lambda cannot fill a slot that expects a RowScope
     * parameter.
     */
    val vehicleEditLabel: @Composable () -> Unit = {
        Image(
            imageVector = Icons.Default.DirectionsCar,
            contentDescription = stringResource(Res.string.vehicle_edit_icon_description),
            // 16dp layout modifier around the image
            modifier = Modifier.padding(16.dp),
            contentScale = ContentScale.Fit
        )
    }
}
