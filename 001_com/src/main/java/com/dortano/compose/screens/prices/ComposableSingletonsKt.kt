/*
 * Holds four composable lambdas as vals of one object, so each lambda is created once and the same
 * instance can be passed to any matching content slot. Two draw an IconComponent with a drawable
 * and a localized description, and two show localized text. Strings are looked up with
 * stringResource while composing, so they follow the current locale.
 */
package com.dortano.compose.screens.prices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.components.IconComponent
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.otherDescription
import com.dortano.compose.generated.resources.otherIcon
import com.dortano.compose.generated.resources.priceDescription
import com.dortano.compose.generated.resources.priceIcon
import com.dortano.compose.generated.resources.rowLabel
import com.dortano.compose.generated.resources.textLabel
import org.jetbrains.compose.resources.stringResource

/** Composable lambdas shared by the prices screen. */
internal object ComposableSingletonsKt {

    val priceIconContent: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.priceIcon,
            contentDescription = stringResource(Res.string.priceDescription),
        )
    }

    val otherIconContent: @Composable () -> Unit = {
        IconComponent(
            icon = Res.drawable.otherIcon,
            contentDescription = stringResource(Res.string.otherDescription),
        )
    }

    val textContent: @Composable () -> Unit = {
        Text(stringResource(Res.string.textLabel))
    }

    /**
     * The RowScope receiver means this lambda fits only parameters typed as RowScope content,
     * unlike textContent, which takes no receiver.
     */
    val rowTextContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.rowLabel))
    }
}
