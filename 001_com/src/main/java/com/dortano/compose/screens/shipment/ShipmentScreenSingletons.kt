/*
 * Holds the shipment screen's composable content lambdas as properties of one object. Each lambda
 * is created once, and the same reference is handed out wherever it is used. Each public lambda
 * forwards to a private composable that draws an icon or text from generated resources. Two of
 * them take a LazyItemScope or RowScope as a plain parameter and pass it through to their private
 * body.
 */
package com.dortano.compose.screens.shipment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.buttonLabel
import com.dortano.compose.generated.resources.lazyItemText
import com.dortano.compose.generated.resources.leadingIcon
import com.dortano.compose.generated.resources.leadingIconDescription
import com.dortano.compose.generated.resources.row_icon
import com.dortano.compose.generated.resources.row_text
import com.dortano.compose.generated.resources.subtitleText
import com.dortano.compose.generated.resources.titleText
import com.dortano.compose.generated.resources.trailingIcon
import com.dortano.compose.generated.resources.trailingIconDescription
import com.dortano.compose.theme.AppSpacing
import org.jetbrains.compose.resources.stringResource

/**
 * Composable lambdas used by the shipment screen, held as singletons.
 */
object ShipmentScreenSingletons {

    @Composable
    private fun leadingIconContent() {
        IconComponent(
            icon = Res.drawable.leadingIcon,
            contentDescription = stringResource(Res.string.leadingIconDescription)
        )
    }

    /**
     * Because it is a property of an object, every caller gets this same instance instead of a new
     * lambda per composition.
     */
    val leadingIconLambda: @Composable () -> Unit = { leadingIconContent() }

    @Composable
    private fun trailingIconContent() {
        IconComponent(
            icon = Res.drawable.trailingIcon,
            contentDescription = stringResource(Res.string.trailingIconDescription)
        )
    }

    val trailingIconLambda: @Composable () -> Unit = { trailingIconContent() }

    @Composable
    private fun titleContent() {
        Text(stringResource(Res.string.titleText))
    }

    val titleLambda: @Composable () -> Unit = { titleContent() }

    @Composable
    private fun subtitleContent() {
        Text(stringResource(Res.string.subtitleText))
    }

    val subtitleLambda: @Composable () -> Unit = { subtitleContent() }

    @Composable
    private fun lazyItemContent(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        // Horizontal padding comes from the shared AppSpacing value, while vertical padding is
        // fixed at 16 dp above and below the text.
        Text(
            text = stringResource(Res.string.lazyItemText),
            modifier = Modifier.padding(horizontal = AppSpacing.horizontal, vertical = 16.dp)
        )
    }

    val lazyItemLambda: @Composable (androidx.compose.foundation.lazy.LazyItemScope) -> Unit = { scope ->
        lazyItemContent(scope)
    }

    @Composable
    private fun buttonLabelContent() {
        Text(stringResource(Res.string.buttonLabel))
    }

    val buttonLabelLambda: @Composable () -> Unit = { buttonLabelContent() }

    @Composable
    private fun rowContent(scope: RowScope) {
        // A null description leaves the row_text label beside it as the only thing accessibility
        // services announce for this row.
        IconComponent(
            icon = Res.drawable.row_icon,
            contentDescription = null
        )
        Text(stringResource(Res.string.row_text))
    }

    /**
     * The icon is emitted before the text, so inside the caller's Row it appears on the leading
     * side.
     */
    val rowLambda: @Composable (RowScope) -> Unit = { rowContent(it) }
}
