package com.dortano.compose.screens.vehicleedit

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aB
import androidx.compose.foundation.layout.aP
import androidx.compose.material.a.a_2
import androidx.compose.material.a.b.a
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.vehicle_edit_icon_description
import com.dortano.compose.generated.resources.vehicle_edit_title
import org.jetbrains.compose.resources.stringResource

object VehicleEditComposables {
    /**
     * The aP argument is ignored; only the vehicle_edit_title string is shown.
     */
    val vehicleEditTitle: @Composable (aP) -> Unit = {
        Text(text = stringResource(Res.string.vehicle_edit_title))
    }

    /**
     * Takes no argument, unlike the title, so this lambda cannot fill a slot that expects an aP
     * parameter.
     */
    val vehicleEditLabel: @Composable () -> Unit = {
        Image(
            imageVector = a.a(a_2.a()),
            contentDescription = stringResource(Res.string.vehicle_edit_icon_description),
            // 16dp layout modifier around the image
            modifier = aB.a(Modifier, 16.dp),
            contentScale = ContentScale.b()
        )
    }
}
