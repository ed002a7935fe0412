package com.dortano.compose.components

/** A function that ignores its argument and always returns null. */
object NullResultFunction : (Any?) -> Nothing? {
    /**
     * Nothing? admits only null, so every call returns null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
