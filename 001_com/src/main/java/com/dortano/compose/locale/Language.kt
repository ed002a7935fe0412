package com.dortano.compose.locale

/**
 * The languages the app offers; SYSTEM (no tag) follows the system locale.
 */
enum class Language(val tag: String?) {
    SYSTEM(null),
    ENGLISH("en"),
    SPANISH("es"),
}
