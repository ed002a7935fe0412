/*
 * A function object that ignores its argument and always returns null.
 */
package com.dortano.compose.screens.inventory

object NullFunction : (Any?) -> Nothing? {
   override fun invoke(p1: Any?) = null
}
