/*
 * Finds the first enrolled user matching an entered PIN; the suspend variant runs this search on
 * the default dispatcher.
 */
package com.dortano.compose.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun findUserByPin (
    users: List<EnrolledUser>,
    enteredPin: String
) : EnrolledUser? {
    return users.firstOrNull {  user ->
        val pin = user.pin
        val hash = user.pinHash

        when {
            // A stored plain PIN wins over the hash; users with neither never match.
            pin != null -> pin == enteredPin
            hash != null -> Pbkdf2Verifier.verifyHash(
                password = enteredPin,
                stored = hash
            )
            else -> false
        }
    }
}

suspend fun findUserByPinInBackground(
    users: List<EnrolledUser>,
    enteredPin: String
) : EnrolledUser? {
    return withContext(Dispatchers.Default) {
        findUserByPin(users, enteredPin)
    }
}
