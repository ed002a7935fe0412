/*
 * Holds composable text lambdas for the commodity inventory screen; as object fields they are
 * created once and shared, and each resolves its string resource when composed.
 */
package com.dortano.compose.screens.commodityinventory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.commodity_inventory_inventory_row_label
import com.dortano.compose.generated.resources.commodity_inventory_title
import org.jetbrains.compose.resources.stringResource

internal object CommodityInventorySingletonsKt {
    val titleTextLambda: @Composable () -> Unit = {
        Text(
            text = stringResource(resource = Res.string.commodity_inventory_title)
        )
    }

    /**
     * Its receiver is RowScope, so it can only be passed where a row content slot is expected.
     */
    val rowTextLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(resource = Res.string.commodity_inventory_inventory_row_label)
        )
    }
}
