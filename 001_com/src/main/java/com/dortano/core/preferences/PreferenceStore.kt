package com.dortano.core.preferences

import kotlinx.coroutines.flow.Flow

/** The settings screen's view of the settings store ([PreferenceManager]). */
interface PreferenceStore {
    fun observeString(key: String): Flow<String?>

    fun observeBoolean(key: String): Flow<Boolean?>

    suspend fun setString(key: String, value: String)

    suspend fun setBoolean(key: String, value: Boolean)
}
