/*
 * Keeps the customer search screen's icon as one shared composable lambda that resolves its
 * drawable at composition, so callers reuse the same instance across recompositions.
 */
package com.dortano.compose.screens.customersearch

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.customerSearchScreenIcon
import org.jetbrains.compose.resources.painterResource

internal object CustomerSearchScreenSingletons {
    // Icon without content description
    val iconLambda: @Composable () -> Unit = {
        Icon(painterResource(Res.drawable.customerSearchScreenIcon), contentDescription = null)
    }
}
