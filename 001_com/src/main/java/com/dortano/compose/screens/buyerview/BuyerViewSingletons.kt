/*
 * Holds one shared composable that draws the icon drawable resource for the buyer view screen.
 */
package com.dortano.compose.screens.buyerview

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.icon
import org.jetbrains.compose.resources.painterResource

// Icon lambda used by the buyer view screen
object BuyerViewSingletons {
    /**
     * A null contentDescription marks the icon as decorative for accessibility services, and
     * keeping the lambda in an object gives every caller the same instance.
     */
    val buyerViewScreenLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.icon),
            contentDescription = null
        )
    }
}
