/*
 * Gives the box's content the current zoom scale and pan offsets.
 */
package com.dortano.compose.components

interface ZoomableBoxScope {
    val scale: Float
    val offsetX: Float
    val offsetY: Float
}
