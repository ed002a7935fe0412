/*
 * Accepts any argument, including null, and always returns null.
 */
package com.dortano.compose.screens.pricevariables

object NullFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
