package com.dortano.compose.session.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dortano.compose.generated.actions.Res
import com.dortano.compose.generated.actions.accountInactiveDialogButton
import com.dortano.compose.generated.actions.accountInactiveDialogTitle
import com.dortano.compose.generated.actions.accountInactivePrimaryButton
import com.dortano.compose.generated.actions.accountInactiveSecondaryButton
import org.jetbrains.compose.resources.stringResource

// Composable lambdas used by AccountInactiveScreen.

internal object AccountInactiveScreenSingletons {
    /**
     * An object creates each lambda once, so recompositions reuse the same instances.
     */
    val headerTextLambda: @Composable () -> Unit = { Text(stringResource(Res.ResourceKeys.accountInactiveDialogTitle)) }
    /**
     * The RowScope receiver matches a Material3 Button's content slot; stringResource resolves the
     * text for the current locale.
     */
    val bodyTextLambda1: @Composable RowScope.() -> Unit = { Text(stringResource(Res.ResourceKeys.accountInactiveDialogButton)) }
    val bodyTextLambda2: @Composable RowScope.() -> Unit = { Text(stringResource(Res.ResourceKeys.accountInactivePrimaryButton)) }
    val bodyTextLambda3: @Composable RowScope.() -> Unit = { Text(stringResource(Res.ResourceKeys.accountInactiveSecondaryButton)) }
}
