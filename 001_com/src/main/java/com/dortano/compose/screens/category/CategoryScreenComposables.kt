/*
 * Holds composable lambdas, stored as values, that draw the category screen's icon and action
 * label from shared drawable and string resources.
 */
package com.dortano.compose.screens.category

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.category_action_label
import com.dortano.compose.generated.resources.category_icon
import com.dortano.compose.generated.resources.category_icon_description
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Suppress("unused")
internal object CategoryScreenComposables {
    /**
     * Both the painter and the content description are looked up from resources each time this
     * lambda composes, so it must run inside a composition.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.category_icon),
            contentDescription = stringResource(Res.string.category_icon_description),
        )
    }

    /**
     * The RowScope receiver lets this lambda fill slots that expect row-scoped content.
     */
    val textLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.category_action_label))
    }
}
