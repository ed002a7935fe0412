/*
 * User-facing errors whose text is either fixed or taken from an exception.
 */
package com.dortano.core.model

/** An error to show to the user; [resolve] gives its text. */
interface ErrorMessage {
    val exception: Exception?

    suspend fun resolve(): String
}

/**
 * exception is optional, so a plain text error needs no cause.
 */
data class TextErrorMessage(val message: String, override val exception: Exception? = null) : ErrorMessage {
    override suspend fun resolve(): String = message

    override fun toString(): String = message
}

data class ExceptionError(override val exception: Exception) : ErrorMessage {
    /**
     * With no message, Throwable's default toString gives the class name.
     */
    override suspend fun resolve(): String = exception.message ?: exception.toString()

    override fun toString(): String = exception.message ?: exception.toString()
}
