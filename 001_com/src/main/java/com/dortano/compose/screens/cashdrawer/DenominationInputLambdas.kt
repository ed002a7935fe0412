/*
 * Provides the leading icon and the label slots for a denomination input, both resolved from
 * resources during composition.
 */
package com.dortano.compose.screens.cashdrawer

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.balance
import com.dortano.compose.generated.resources.denomination_label
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object DenominationInputLambdas {

    /**
     * The denomination label string doubles as the icon's content description, so accessibility
     * services announce the same text the label shows.
     */
    val iconContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.balance),
            contentDescription = stringResource(Res.string.denomination_label)
        )
    }

    val labelContent: @Composable () -> Unit = {
        Text(stringResource(Res.string.denomination_label))
    }
}
