/*
 * Provides a reusable composable title slot that shows the localized location label as a single
 * Text.
 */
package com.dortano.compose.screens.location

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.locationLabel
import org.jetbrains.compose.resources.stringResource

object LocationLambdas {
    /**
     * Stored once in the object, so every use receives the same lambda instance; it forwards its
     * RowScope receiver to renderTitle.
     */
    val titleLambda: @Composable RowScope.() -> Unit = { renderTitle(this) }

    @Composable
    private fun renderTitle(scope: RowScope) {
        val text = stringResource(Res.string.locationLabel)
        Text(text)
    }
}
