package com.dortano.core.model

data class Address(
    val address1: String?,
    val address2: String?,
    val town: String?,
    val region: String?,
    val postcode: String?,
    val country: String?,
) {
    /** The line after the street lines: town, region and postcode, those that are known. */
    fun address3(): String? = listOfNotNull(town, region, postcode).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { null }
}
