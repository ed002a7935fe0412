package com.dortano.core.settings

/** A single read of a setting; the settings store is [com.dortano.core.preferences.PreferenceManager]. */
interface PreferenceManager {
    suspend fun getValue(key: String): String?
}
