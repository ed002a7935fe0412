/*
 * Holds two composable lambdas as fields of a single object. One shows a localized label inside a
 * row, and the other shows a progress spinner inside a lazy list item.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.ticketListRowText
import org.jetbrains.compose.resources.stringResource as resourceString

internal object TicketSearchListComposables {

    /**
     * Stored as an object field, so every caller gets the same lambda instance.
     */
    val rowLambda: @Composable RowScope.() -> Unit = { rowText() }

    @Composable
    private fun RowScope.rowText() {
        Text(
            text = resourceString(
                resource = Res.string.ticketListRowText,
            ),
        )
    }

    /**
     * Shows an indeterminate spinner and uses nothing from the item scope.
     */
    val LazyItemLambda: @Composable LazyItemScope.() -> Unit = { lazyItemContent() }

    @Composable
    private fun LazyItemScope.lazyItemContent() {
        CircularProgressIndicator()
    }
}
