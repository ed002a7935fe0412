package com.dortano.core.model.leads

/** Why a ticket could not be submitted to LeadsOnline. */
sealed interface Lead {
    data object NetworkError : Lead

    data object AuthenticationError : Lead

    data object AlreadySubmitted : Lead

    data class GenericError(private val text: String?) : Lead {
        fun message(): String? = text
    }
}
