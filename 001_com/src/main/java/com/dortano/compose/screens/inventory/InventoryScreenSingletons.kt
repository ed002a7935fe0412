/*
 * Supplies fixed composable lambdas for the inventory screen, each drawing one icon or text from
 * generated resources. Each lambda is a property of an object, so it is created once and the same
 * instance is handed out on every read. This gives composable slots an unchanged reference across
 * recompositions.
 */
package com.dortano.compose.screens.inventory

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.inventory_icon
import com.dortano.compose.generated.resources.inventory_icon_description
import com.dortano.compose.generated.resources.inventory_item_text
import com.dortano.compose.generated.resources.inventory_subtitle
import com.dortano.compose.generated.resources.inventory_text
import com.dortano.compose.generated.resources.inventory_title_text
import com.dortano.compose.generated.resources.inventory_trailing_icon
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object InventoryScreenSingletons {

    /**
     * Leading icon; its content description comes from a string resource, so screen readers
     * announce it.
     */
    val iconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.inventory_icon),
            contentDescription = stringResource(Res.string.inventory_icon_description)
        )
    }

    val textLambda: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.inventory_text))
    }

    val itemTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.inventory_item_text))
    }

    val titleTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.inventory_title_text))
    }

    /**
     * Takes a RowScope but draws nothing, for slots that need row content to be present yet
     * visually empty.
     */
    val rowScopeLambda: @Composable (androidx.compose.foundation.layout.RowScope) -> Unit = { scope ->
        // Empty content
    }

    /**
     * Subtitle text, resolved from resources at composition time, so it follows the current
     * locale.
     */
    val subtitleLambda: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.inventory_subtitle))
    }

    /**
     * A null content description marks this icon as decorative, so accessibility services skip it.
     */
    val trailingIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.inventory_trailing_icon),
            contentDescription = null
        )
    }
}
