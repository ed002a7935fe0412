package com.dortano.compose.components

import androidx.compose.foundation.g.e
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import com.seanproctor.datatable.v
import kotlin.math.roundToInt

class ScrollableOffsetAdapter(
    private val state: v
) : e {
    override fun f(): Double = state.a().toDouble()
    override fun g(): Double = state.c().toDouble()
    override fun h(): Double = state.b().toDouble()

    /**
     * Scrolls by a() minus rounded d: 100 and 40.4 give 60. state must be a ScrollableState or the
     * cast throws.
     */
    override suspend fun a(d: Double) {
        (state as ScrollableState).scrollBy((state.a() - d.roundToInt()).toFloat())
    }
}
