/*
 * A function object that ignores its argument and always returns null.
 */
package com.dortano.compose.screens.users

object NullLambda : (Any?) -> Void? {
    fun apply(o: Any?): Void? = null

    override fun invoke(p1: Any?): Void? {
        return apply(p1)
    }

}
