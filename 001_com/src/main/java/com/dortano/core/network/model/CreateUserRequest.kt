/*
 * Holds the email, password and name, serialized together as one request for creating a user.
 */
package com.dortano.core.network.model

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateUserRequest(
    val email: String,
    val password: String,
    val name: String
)
