/*
 * Keeps small pieces of Compose UI as stored composable lambdas, each showing a text or an icon
 * from the generated resources. Because they live in an object, each lambda is built once and the
 * same reference is passed wherever it is used. The RowScope ones can only be called inside a Row,
 * such as button content, and the grid one only inside a lazy grid item.
 */
package com.dortano.compose.screens.customeredit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commonText
import com.dortano.compose.generated.resources.errorDescription
import com.dortano.compose.generated.resources.errorHeading
import com.dortano.compose.generated.resources.errorText
import com.dortano.compose.generated.resources.formLabel
import com.dortano.compose.generated.resources.icon
import com.dortano.compose.generated.resources.image
import com.dortano.compose.generated.resources.rowHint
import com.dortano.compose.generated.resources.rowLabel
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object CustomerEditSingletonsKt {
    /**
     * The error description string becomes the icon's accessibility label, so screen readers
     * announce the icon instead of skipping it.
     */
    val iconComposable = @Composable {
        Icon(
            painter = painterResource(Res.drawable.icon),
            contentDescription = stringResource(Res.string.errorDescription),
        )
    }

    /**
     * Emits nothing, so a grid item given this lambda adds no content to its cell.
     */
    val gridItemComposable: @Composable LazyGridItemScope.() -> Unit = {}

    /**
     * Follows the Material button layout: the icon at the standard button icon size, the standard
     * gap, then the label; the null description marks the icon as decorative.
     */
    val rowIconTextComposable: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.image),
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize)
        )

        Spacer(Modifier.width(ButtonDefaults.IconSpacing))

        Text(text = stringResource(Res.string.commonText))
    }

    val labelComposable = @Composable {
        Text(text = stringResource(Res.string.formLabel))
    }

    val rowTextComposable: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.errorText))
    }

    val headingComposable = @Composable {
        Text(text = stringResource(Res.string.errorHeading))
    }

    val rowLabelComposable: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.rowLabel))
    }

    val rowHintComposable: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.rowHint))
    }
}
