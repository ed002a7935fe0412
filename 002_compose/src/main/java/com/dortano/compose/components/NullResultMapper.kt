/*
 * Gives a mapper object that ignores its argument and always returns null.
 */
package com.dortano.compose.components

object NullResultMapper : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Nothing? = null
}
