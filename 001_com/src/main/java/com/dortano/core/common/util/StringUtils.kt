package com.dortano.core.common.util

/**
 * Order keys that sort as plain strings: a key can always be made between two others, so one
 * item is moved by giving it a new key alone.
 */
object StringUtils {
    private const val DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz"

    /** A key is digits and lowercase letters and does not end in "0", so a smaller key always exists. */
    fun isValidKey(key: String): Boolean = key.isNotEmpty() && key.all { it in DIGITS } && !key.endsWith(DIGITS[0])

    /**
     * A valid key sorting strictly between [before] and [after]; null stands for the start or the
     * end. Both must be valid keys with [before] < [after].
     */
    fun between(before: String?, after: String?): String {
        require(before == null || isValidKey(before)) { "Invalid key $before" }
        require(after == null || isValidKey(after)) { "Invalid key $after" }
        require(before == null || after == null || before < after) { "$before is not before $after" }
        return midpoint(before.orEmpty(), after)
    }

    private fun midpoint(low: String, high: String?): String {
        if (high != null) {
            // Keep the prefix both share, reading a missing digit of low as "0".
            var shared = 0
            while (shared < high.length && low.getOrElse(shared) { DIGITS[0] } == high[shared]) shared++
            if (shared > 0) return high.take(shared) + midpoint(low.drop(shared), high.drop(shared))
        }
        val lowDigit = if (low.isEmpty()) 0 else DIGITS.indexOf(low[0])
        val highDigit = if (high == null) DIGITS.length else DIGITS.indexOf(high[0])
        return if (highDigit - lowDigit > 1) {
            DIGITS[(lowDigit + highDigit + 1) / 2].toString()
        } else if (high != null && high.length > 1) {
            // The digits are adjacent; high's first digit alone lies between.
            high.take(1)
        } else {
            DIGITS[lowDigit] + midpoint(low.drop(1), null)
        }
    }
}
