/*
 * Holds two prebuilt composable lambdas that each show one localized label from the generated
 * string resources. Both are RowScope extensions, so they fit slots that take row content, such as
 * a Material3 Button's content.
 */
package com.dortano.compose.screens.signature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.signature_action
import com.dortano.compose.generated.resources.signature_alternate_action
import org.jetbrains.compose.resources.stringResource

/**
 * The lambdas are created once as object properties, so callers pass the same instance on every
 * recomposition.
 */
internal object SignatureScreenComposables {
    val firstLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                Res.string.signature_action
            )
        )
    }

    /**
     * Same shape as firstLabel but reads signature_alternate_action.
     */
    val secondLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(
                Res.string.signature_alternate_action
            )
        )
    }
}
