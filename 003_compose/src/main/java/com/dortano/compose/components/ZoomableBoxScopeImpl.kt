/*
 * A fixed snapshot of scale and offsets, used as the content's receiver.
 */
package com.dortano.compose.components

internal data class ZoomableBoxScopeImpl(
    override val scale: Float,
    override val offsetX: Float,
    override val offsetY: Float
) : ZoomableBoxScope
