package com.dortano.core.leads.lookup

/** Where the do-not-buy check of a ticket's customer stands. */
sealed interface LeadsLookupResult {
    data object Checking : LeadsLookupResult

    data object NoProblems : LeadsLookupResult

    /** No customer with this licence is known to the check. */
    data object NotFound : LeadsLookupResult

    data class DoNotBuyFound(val message: String?) : LeadsLookupResult

    data class CheckFailed(val message: String?) : LeadsLookupResult

    /** The customer lacks the licence number or name the check needs. */
    data object LookupError : LeadsLookupResult
}
