/*
 * Holds prebuilt composable lambdas, each showing one string resource as a Text. As vals of an
 * object, each lambda is built once, so every caller gets the same instance instead of a new
 * lambda on each recomposition.
 */
package com.dortano.compose.screens.payment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.markdown_contains_toolbar
import com.dortano.compose.generated.resources.markdown_editor_tools_layout
import com.dortano.compose.generated.resources.markdown_start_with_allowed
import com.dortano.compose.generated.resources.ms_cancel
import com.dortano.compose.generated.resources.no
import com.dortano.compose.generated.resources.ok
import com.dortano.compose.generated.resources.yes
import org.jetbrains.compose.resources.stringResource

internal object PaymentScreenSingletons {

    /**
     * The RowScope receiver means this and the other row labels can only be invoked inside a slot
     * that supplies a RowScope.
     */
    val rowLabelOne: @Composable RowScope.() -> Unit =
        { Text(stringResource(Res.string.markdown_editor_tools_layout)) }

    val rowLabelTwo: @Composable RowScope.() -> Unit =
        { Text(stringResource(Res.string.markdown_contains_toolbar)) }

    /**
     * Labels without a receiver fit any slot typed as a plain composable lambda.
     */
    val labelOne: @Composable () -> Unit =
        { Text(stringResource(Res.string.no)) }

    val labelTwo: @Composable () -> Unit =
        { Text(stringResource(Res.string.yes)) }

    val rowLabelThree: @Composable RowScope.() -> Unit =
        { Text(stringResource(Res.string.markdown_start_with_allowed)) }

    val labelThree: @Composable () -> Unit =
        { Text(stringResource(Res.string.ok)) }

    val labelFour: @Composable () -> Unit =
        { Text(stringResource(Res.string.ms_cancel)) }
}
