package com.dortano.compose.session

import kotlinx.coroutines.flow.SharedFlow

/** Card taps: the UID (lower-case hex) of each card held to the reader. */
interface SessionEvents {
    val tapFlow: SharedFlow<String>
}
