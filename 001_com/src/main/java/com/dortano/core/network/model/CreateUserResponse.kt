/*
 * Carries one required string id that is read from a serialized response.
 */
package com.dortano.core.network.model

import kotlinx.serialization.Serializable

/**
 * Because userId has no default value, decoding throws when the field is missing.
 */
@Serializable
data class CreateUserResponse(
    val userId: String
)
