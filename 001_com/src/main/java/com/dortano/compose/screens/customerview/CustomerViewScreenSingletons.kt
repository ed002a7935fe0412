/*
 * Holds ready-made composable lambdas for the customer view screen. Each one renders a single icon
 * or a single line of text from the generated resources. Each lambda is a val of a singleton
 * object, so it is built once and callers get the same instance on every recomposition. The
 * lambdas share no state and need no call order, and their strings and painters are resolved from
 * resources each time they compose.
 */
package com.dortano.compose.screens.customerview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.customer_view_error
import com.dortano.compose.generated.resources.customer_view_error_detail
import com.dortano.compose.generated.resources.customer_view_error_message
import com.dortano.compose.generated.resources.customer_view_error_title
import com.dortano.compose.generated.resources.customer_view_form_label
import com.dortano.compose.generated.resources.customer_view_icon_description
import com.dortano.compose.generated.resources.customer_view_last_label
import com.dortano.compose.generated.resources.customer_view_painter
import com.dortano.compose.generated.resources.customer_view_resource
import com.dortano.compose.generated.resources.customer_view_row_label
import com.dortano.compose.generated.resources.customer_view_row_text
import com.dortano.compose.generated.resources.customer_view_text_label
import com.dortano.compose.generated.resources.customer_view_vector
import com.dortano.compose.components.IconComponent

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object CustomerViewScreenSingletons {

    /**
     * Shows the customer_view_painter drawable through IconComponent. Its description uses the
     * same string as lastText, so editing that resource changes both.
     */
    val firstComponent: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.customer_view_painter,
            contentDescription = stringResource(Res.string.customer_view_error)
        )
    }

    /**
     * Unlike the two IconComponent lambdas, this one calls Material3 Icon directly, so it loads
     * the painter here with painterResource.
     */
    val iconContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.customer_view_resource),
            contentDescription = stringResource(Res.string.customer_view_error_detail)
        )
    }

    val secondComponent: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.customer_view_vector,
            contentDescription = stringResource(Res.string.customer_view_icon_description)
        )
    }

    val firstText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.customer_view_text_label))
    }

    val secondText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.customer_view_error_message))
    }

    /**
     * The LazyItemScope argument is never used; it only gives the lambda the shape a lazy list
     * item slot expects.
     */
    val lazyItemContent: @Composable (LazyItemScope) -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // align(Center) overrides the Box's TopStart default for this child, so the title sits
            // centred across the full width. The padding comes after align and adds 16dp on each
            // side and 8dp above and below the text.
            Text(
                text = stringResource(Res.string.customer_view_last_label),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
    }

    /**
     * Shows the same string as secondText, but its shape fits a RowScope slot. The RowScope
     * argument is unused.
     */
    val rowTextContent: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(Res.string.customer_view_error_message))
    }

    val rowTextContentB: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(Res.string.customer_view_row_text))
    }

    val thirdText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.customer_view_error_title))
    }

    val fourthText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.customer_view_form_label))
    }

    val rowLabel: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(Res.string.customer_view_row_label))
    }

    /**
     * Renders the same row_text string as rowTextContentB.
     */
    val rowLabelB: @Composable (RowScope) -> Unit = {
        Text(text = stringResource(Res.string.customer_view_row_text))
    }

    /**
     * Renders the string that also serves as firstComponent's icon description.
     */
    val lastText: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.customer_view_error))
    }
}
