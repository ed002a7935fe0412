package com.dortano.compose.session

/**
 * Thrown when refreshing an [EnrolledUser]'s access token via Supabase fails.
 */
class SessionRefreshException(
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
