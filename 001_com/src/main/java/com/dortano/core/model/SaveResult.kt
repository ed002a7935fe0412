package com.dortano.core.model

/** The outcome of a write to the backend. */
sealed interface SaveResult<out T> {
    data class Success<out T>(val value: T) : SaveResult<T>

    data object NetworkError : SaveResult<Nothing>

    data class ServerError(val message: String) : SaveResult<Nothing>
}
