package com.dortano.core.model

data class Address(
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
) {
    /** The line after the street lines: "town, region postcode", leaving out blank parts; null when all are blank. */
    fun address3(): String? {
        val regionLine = listOfNotNull(region, postcode).filter { it.isNotBlank() }.joinToString(" ")
        return listOfNotNull(town?.takeIf { it.isNotBlank() }, regionLine.takeIf { it.isNotEmpty() })
            .joinToString(", ")
            .takeIf { it.isNotEmpty() }
    }
}
