package com.dortano.compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Where a pane's floating header sits: it slides up out of view, by at most its height, while the
 * content below scrolls down, and comes back as the content scrolls up.
 */
class PaneAnchor internal constructor(
    boxScope: BoxScope,
    private val offset: MutableFloatState,
) : BoxScope by boxScope {
    fun calculateOffset(density: Density): IntOffset = IntOffset(0, offset.floatValue.roundToInt())
}

/**
 * A full-size pane whose content scrolls under a floating header of headerHeight; the header
 * places itself with [PaneAnchor.calculateOffset].
 */
@Composable
fun NavigationRailPane(headerHeight: Dp, anchor: @Composable (PaneAnchor) -> Unit) {
    val headerPx = with(LocalDensity.current) { headerHeight.toPx() }
    val offset = remember { mutableFloatStateOf(0f) }
    val connection = remember(headerPx) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // The header only follows the scroll; the content still gets all of it.
                offset.floatValue = (offset.floatValue + available.y).coerceIn(-headerPx, 0f)
                return Offset.Zero
            }
        }
    }
    Box(Modifier.fillMaxSize().nestedScroll(connection)) {
        anchor(PaneAnchor(this, offset))
    }
}
