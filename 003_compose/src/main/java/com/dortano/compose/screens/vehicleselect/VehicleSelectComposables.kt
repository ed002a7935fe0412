package com.dortano.compose.screens.vehicleselect

import androidx.compose.material.a.a_2
import androidx.compose.material.a.b.b
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.core.resources.generated.Res
import com.dortano.core.resources.generated.StringResources
import org.jetbrains.compose.resources.stringResource

object VehicleSelectComposables {
    /**
     * Takes no argument, unlike the titles on other screens that receive aP.
     */
    val vehicleSelectTitle: @Composable () -> Unit = {
        Text(text = stringResource(StringResources.vehicleSelectTitle(Res.ResourceIds)))
    }

    val vehicleSelectLabel: @Composable () -> Unit = {
        Icon(
            imageVector = b.a(a_2.a()),
            contentDescription = null
        )
    }
}
