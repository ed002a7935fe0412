/*
 * Holds four fixed composable lambdas, each showing a Text filled from the generated Res string
 * table through stringResource. As vals of an object, each lambda is built once, and every read
 * returns that same instance.
 */
package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.accountInactiveDialogButton
import com.dortano.compose.generated.resources.accountInactiveDialogTitle
import com.dortano.compose.generated.resources.accountInactivePrimaryButton
import com.dortano.compose.generated.resources.accountInactiveSecondaryButton
import org.jetbrains.compose.resources.stringResource

// Composable lambdas used by AccountInactiveScreen.

internal object AccountInactiveScreenSingletons {
    /**
     * Has no receiver, so it fits any plain composable slot.
     */
    val headerTextLambda: @Composable () -> Unit = { Text(stringResource(Res.string.accountInactiveDialogTitle)) }
    /**
     * This lambda and the next two need a RowScope receiver, so they fit only slots that take row
     * content.
     */
    val bodyTextLambda1: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.accountInactiveDialogButton)) }
    val bodyTextLambda2: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.accountInactivePrimaryButton)) }
    val bodyTextLambda3: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.accountInactiveSecondaryButton)) }
}
