/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.dortano.compose.screens.commoditylist

internal object NullResultFunction :
    Function1<Any?, Nothing?> {
    fun returnNull(value: Any?): Nothing? = null

    override fun invoke(p1: Any?): Nothing? = returnNull(p1)
}
