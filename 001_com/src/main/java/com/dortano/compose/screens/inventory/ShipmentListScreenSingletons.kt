/*
 * Supplies fixed composable lambdas for the shipment list screen, built from generated drawable
 * and string resources. As object properties they are created once, so callers passing them into
 * composable slots keep the same instance across recompositions.
 */
package com.dortano.compose.screens.inventory

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.shipment_list_empty_icon
import com.dortano.compose.generated.resources.shipment_list_header
import com.dortano.compose.generated.resources.shipment_list_list_icon
import com.dortano.compose.generated.resources.shipment_list_title
import com.dortano.compose.generated.resources.shipment_list_trailing_icon
import com.dortano.compose.components.IconComponent
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object ShipmentListScreenSingletons {

    val headerTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.shipment_list_header))
    }

    /**
     * The empty and list icons go through IconComponent, while the trailing icon below calls the
     * Material Icon directly.
     */
    val emptyIconLambda: @Composable () -> Unit = {
        IconComponent(Res.drawable.shipment_list_empty_icon, null)
    }

    val listIconLambda: @Composable () -> Unit = {
        IconComponent(Res.drawable.shipment_list_list_icon, null)
    }

    /**
     * Ignores its RowScope and emits nothing, giving row slots an empty body.
     */
    val rowScopeLambda: @Composable (androidx.compose.foundation.layout.RowScope) -> Unit = { scope ->
        // Empty content
    }

    val titleTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.shipment_list_title))
    }

    /**
     * A null content description marks this trailing icon as decorative, so accessibility services
     * skip it.
     */
    val trailingIconLambda: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.shipment_list_trailing_icon),
            contentDescription = null
        )
    }
}
