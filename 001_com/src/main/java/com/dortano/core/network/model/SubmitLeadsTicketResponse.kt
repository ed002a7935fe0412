/*
 * Serializable response holding an integer code and a message that may be null.
 */
package com.dortano.core.network.model

import kotlinx.serialization.Serializable

@Serializable
data class SubmitLeadsTicketResponse(
    val code: Int,
    val message: String?
)
