/*
 * Mutable session identity values that stay null until something assigns them.
 */
package com.dortano.compose.features

import kotlin.uuid.Uuid

object SessionState {
    var deviceName: String? = null
    var userId: Uuid? = null
    var accountId: Uuid? = null
}
