package com.dortano.compose.screens.carrierview

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.carrier_view_icon
import org.jetbrains.compose.resources.painterResource

// Composable lambda of the carrier view screen, held once: draws the icon without a content description.
internal object ComposableSingletons {
    /**
     * Held as a single instance, so recomposition reuses the same lambda. A null content
     * description leaves the icon undescribed for accessibility.
     */
    val `lambda-1`: @Composable () -> Unit = { Icon(painterResource(Res.drawable.carrier_view_icon), null) }
}
