package com.dortano.compose.screens.ticket

// Maps any input to null.
object NullSink : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means every result can only be null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
