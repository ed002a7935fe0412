/*
 * Holds one shared composable lambda that shows the merge button's label, read from the app's
 * string resources.
 */
package com.dortano.compose.screens.customermerge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.mergeButtonLabel
import org.jetbrains.compose.resources.stringResource

/** Composable lambdas shared by the customer merge screen. */
object CustomerMergeSingletons {
    /**
     * Kept in an object, so every caller gets the same lambda instance.
     */
    val textLambda: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(Res.string.mergeButtonLabel)) }
}
