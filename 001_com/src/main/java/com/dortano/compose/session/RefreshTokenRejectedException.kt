package com.dortano.compose.session

/**
 * Thrown when the auth client rejects the refresh token of an [EnrolledUser]
 * during a session refresh.
 */
class RefreshTokenRejectedException(
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
