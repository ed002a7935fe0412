/*
 * Function object that ignores its argument and always returns null.
 */
package com.dortano.compose.components

object NullBooleanFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
