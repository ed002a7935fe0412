/*
 * A shared function that ignores its argument and always returns null.
 */
package com.dortano.compose.screens.packageeditor

object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
