package com.dortano.compose.screens.cashdrawer

/**
 * Function that ignores its argument and always returns `null`.
 */
object NullFunction : Function1<Any?, Any?> {
    /**
     * The input, null or not, is never read.
     */
    override fun invoke(input: Any?): Any? = null
}
