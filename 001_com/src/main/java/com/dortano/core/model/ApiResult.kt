package com.dortano.core.model

/** The outcome of a read from the backend. */
sealed interface ApiResult<out T> {
    data class Success<out T>(val value: T) : ApiResult<T>

    data object NotFound : ApiResult<Nothing>

    data class Failure(val error: ErrorMessage) : ApiResult<Nothing>
}
