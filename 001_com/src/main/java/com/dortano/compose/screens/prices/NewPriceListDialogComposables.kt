/*
 * Supplies the new price list dialog's title, row text and text-field label as composable lambdas,
 * each resolving its string resource when composed, so the text follows the current locale.
 */
package com.dortano.compose.screens.prices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelScope
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.new_price_list_label
import com.dortano.compose.generated.resources.new_price_list_new_price_list
import com.dortano.compose.generated.resources.new_price_list_title
import org.jetbrains.compose.resources.stringResource

object NewPriceListDialogComposables {
    val titleLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.new_price_list_title)
        )
    }

    /**
     * RowScope arrives as a plain parameter rather than as a receiver, and the lambda ignores it.
     */
    val rowScopeLambda: @Composable (RowScope) -> Unit = {
        Text(
            text = stringResource(Res.string.new_price_list_new_price_list)
        )
    }

    /**
     * The label scope receiver is unused, and only the text is drawn.
     */
    val labelLambda: @Composable (TextFieldLabelScope.() -> Unit) = {
        Text(
            text = stringResource(Res.string.new_price_list_label)
        )
    }
}
