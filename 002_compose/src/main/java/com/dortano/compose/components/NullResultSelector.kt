/*
 * Gives a selector object that ignores its argument and always returns null.
 */
package com.dortano.compose.components

object NullResultSelector : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Nothing? = null
}
