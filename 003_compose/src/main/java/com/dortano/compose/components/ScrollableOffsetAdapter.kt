package com.dortano.compose.components

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import com.seanproctor.datatable.DataTableScrollState
import kotlin.math.roundToInt

class ScrollableOffsetAdapter(
    private val state: DataTableScrollState
) : ScrollbarAdapter {
    override val scrollOffset: Double get() = state.offset.toDouble()
    override val contentSize: Double get() = state.totalSize.toDouble()
    override val viewportSize: Double get() = state.viewportSize.toDouble()

    /**
     * Scrolls by rounded scrollOffset minus offset: from 100, 40.4 gives -60. state must be a
     * ScrollableState or the cast throws.
     */
    override suspend fun scrollTo(scrollOffset: Double) {
        (state as ScrollableState).scrollBy((scrollOffset.roundToInt() - state.offset).toFloat())
    }
}
