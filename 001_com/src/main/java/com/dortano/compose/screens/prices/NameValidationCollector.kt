/*
 * Checks a candidate price list name and records the result in two Compose states owned by the
 * caller: an error flag and a message. Each check sets the flag, but the message is written only
 * when an error is found.
 */
package com.dortano.compose.screens.prices

import androidx.compose.runtime.MutableState

internal class NameValidationCollector(
    private val existingName: String,
    private val existingNames: List<String>,
    private val duplicateMessage: String,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<Boolean>
) {

    // Flags an empty name, or one that matches an existing name ignoring case and surrounding spaces.
    suspend fun validateName(inputValue: CharSequence) {
        val trimmed = inputValue.toString().trim()
        if (trimmed.isEmpty()) {
            nameState.value = existingName
            errorState.value = true
        } else {
            // For example, " Fruit " counts as a duplicate of an existing "fruit ".
            val duplicate = existingNames.any { it.trim().equals(trimmed, ignoreCase = true) }
            if (duplicate) {
                nameState.value = duplicateMessage
                errorState.value = true
            } else {
                errorState.value = false
            }
        }
    }
}
