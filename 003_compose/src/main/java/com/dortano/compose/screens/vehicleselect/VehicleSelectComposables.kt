package com.dortano.compose.screens.vehicleselect

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.core.resources.generated.Res
import com.dortano.core.resources.generated.StringResources
import org.jetbrains.compose.resources.stringResource

object VehicleSelectComposables {
    /**
     * Takes no argument, unlike the titles on other screens that receive RowScope.
     */
    val vehicleSelectTitle: @Composable () -> Unit = {
        Text(text = stringResource(StringResources.vehicleSelectTitle(Res.ResourceIds)))
    }

    val vehicleSelectLabel: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DirectionsCar,
            contentDescription = null
        )
    }
}
