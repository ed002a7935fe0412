package com.dortano.compose

/**
 * Fallback for routes without an entry; fails with the route in the message.
 */
internal val UnknownScreenHandler: (Any?) -> Nothing = { key -> error("Unknown screen $key") }
