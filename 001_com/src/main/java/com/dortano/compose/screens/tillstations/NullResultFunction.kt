package com.dortano.compose.screens.tillstations

/**
 * Function that always returns null.
 */
public object NullResultFunction : Function1<Any?, Nothing?> {
    /**
     * Nothing? admits only null, so every input, null included, yields null.
     */
    override operator fun invoke(input: Any?): Nothing? = null
}
