package com.dortano.compose.screens.prices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.ErrorStrings2
import com.dortano.compose.generated.resources.FormStrings
import com.dortano.compose.generated.resources.Res
import org.jetbrains.compose.resources.stringResource

/**
 * Held as object vals, so each lambda is built once and the same instance is reused on every
 * recomposition.
 */
object NewPriceListDialogComposables {
    val titleLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(ErrorStrings2.title(Res.string))
        )
    }

    /**
     * RowScope is a plain parameter here, not a receiver, and is never read.
     */
    val rowScopeLambda: @Composable (RowScope) -> Unit = {
        Text(
            text = stringResource(FormStrings.newPriceList(Res.string))
        )
    }

    val labelLambda: @Composable (TextFieldLabelScope.() -> Unit) = {
        Text(
            text = stringResource(ErrorStrings2.label(Res.string))
        )
    }
}
