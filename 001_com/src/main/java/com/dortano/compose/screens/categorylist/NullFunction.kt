/*
 * Function object that accepts any argument and always returns null.
 */
package com.dortano.compose.screens.categorylist

object NullFunction : (Any?) -> Void? { override operator fun invoke(it: Any?): Void? = null }
