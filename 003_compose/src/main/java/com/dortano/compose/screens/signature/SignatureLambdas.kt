/*
 * Holds one composable row-content lambda that shows the localized signature screen description,
 * read from the generated string resources.
 */
package com.dortano.compose.screens.signature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.signature_screen_description
import org.jetbrains.compose.resources.stringResource

object SignatureLambdas {

    /**
     * Kept as a val, so every caller gets the same lambda instance.
     */
    val signatureLambda: @Composable RowScope.() -> Unit =
        { Text(stringResource(Res.string.signature_screen_description)) }
}
