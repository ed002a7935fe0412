package com.dortano.compose.screens.prices

// A function that ignores its argument and always returns null.
object NullFunction : (Any?) -> Nothing? {

    /**
     * The `Nothing?` return type means null is the only possible result.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
