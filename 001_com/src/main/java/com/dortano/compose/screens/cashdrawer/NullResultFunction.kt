package com.dortano.compose.screens.cashdrawer

/**
 * Function that ignores its argument and always returns null.
 */
object NullResultFunction : (Any?) -> Nothing? {
	
	/**
	 * Return type Nothing? makes null the only possible result.
	 */
	override fun invoke(p1: Any?): Nothing? {
		return null
	}
	
}
