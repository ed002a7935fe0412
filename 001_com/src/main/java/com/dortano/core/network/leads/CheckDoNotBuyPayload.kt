/*
 * Serializable identity payload; dateOfBirth is nullable, so the birth date may be null.
 */
package com.dortano.core.network.leads

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable data class CheckDoNotBuyPayload(
    val idNumber: String,
    val name: String,
    val dateOfBirth: LocalDate?,
)
