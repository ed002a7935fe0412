/*
 * Turns a strict three-number version string into a value that orders numerically, so 1.10.0 sorts
 * after 1.9.0.
 */
package com.dortano.compose.components

/** Parsed semantic version (major.minor.patch). */
internal data class AppVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<AppVersion> {
    /**
     * Compares major first, then minor, then patch; a later part only breaks a tie.
     */
    override fun compareTo(other: AppVersion): Int =
        compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })

    companion object {
        private val VERSION_PATTERN = Regex("""(\d+)\.(\d+)\.(\d+)""")

        fun parse(version: String): AppVersion? {
            // Must match the whole string, so "1.2" or "1.2.3-beta" returns null.
            val match = VERSION_PATTERN.matchEntire(version) ?: return null
            val (major, minor, patch) = match.destructured
            return AppVersion(major.toInt(), minor.toInt(), patch.toInt())
        }
    }
}
