package com.dortano.core.common.util

object EmailValidator {
    private val address = Regex("""[^\s@]+@[^\s@.]+(\.[^\s@.]+)+""")

    /** Whether [email] looks like an address: a local part, "@" and a domain with a dot. */
    fun isValid(email: String): Boolean = address.matches(email)
}
