/*
 * An integer x, y coordinate that Position tests for containment.
 */
package com.dortano.compose.util

internal data class Point(val x: Int, val y: Int)
