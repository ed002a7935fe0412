/*
 * Provides two argument-less composable lambdas for a vehicle selection screen, usable in any slot
 * typed as a plain composable function: a title text taken from the generated string resources and
 * a car icon.
 */
package com.dortano.compose.screens.vehicleselect

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.vehicle_select_title
import org.jetbrains.compose.resources.stringResource

object VehicleSelectComposables {
    /**
     * Takes no argument, unlike the titles on other screens that receive RowScope.
     */
    val vehicleSelectTitle: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.vehicle_select_title))
    }

    /**
     * contentDescription is null, so accessibility services treat the icon as decorative and
     * announce nothing for it.
     */
    val vehicleSelectLabel: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DirectionsCar,
            contentDescription = null
        )
    }
}
