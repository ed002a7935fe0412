package com.dortano.compose.session

/** Password sign-in and password-reset mail against the backend. */
interface AuthService {
    suspend fun signIn(email: String, password: String): AuthResult

    suspend fun resetPassword(email: String): Boolean
}

sealed interface AuthResult {
    data class SignInSuccess(val user: RemoteUser) : AuthResult

    data class SignInFailure(val message: String) : AuthResult
}
