/*
 * An integer rectangle whose top-left corner is x, y.
 */
package com.dortano.compose.util

internal data class Position(val x: Int, val y: Int, val width: Int, val height: Int) {

    /**
     * Edges are inclusive, so for x=10 and width=20, points with x from 10 through 30 count as
     * inside.
     */
    operator fun contains(point: Point): Boolean = point.x >= x &&
            point.x <= x + width &&
            point.y >= y &&
            point.y <= y + height
}
