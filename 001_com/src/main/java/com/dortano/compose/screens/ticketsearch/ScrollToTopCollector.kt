/*
 * Works as a flow collector that jumps a lazy list back to its first item whenever search
 * arguments are emitted to it.
 */
package com.dortano.compose.screens.ticketsearch

import androidx.compose.foundation.lazy.LazyListState
import com.dortano.core.model.TicketSearchArguments
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollToTopCollector(
    val listState: LazyListState,
) : FlowCollector<TicketSearchArguments> {

    /**
     * Nothing is filtered here, so every value that reaches this collector causes a scroll.
     */
    override suspend fun emit(value: TicketSearchArguments) {
        scrollToTop(value)
    }

    private suspend fun scrollToTop(arguments: TicketSearchArguments) {
        listState.scrollToItem(0)
    }
}
