/*
 * A shared one-argument function that ignores its input and always returns null.
 */
package com.dortano.compose.components

object NullResultLambda : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
