package com.dortano.compose.session

/**
 * Callback for when a session activity occurs.
 */
fun interface ActivityCallback {
    /**
     * Fires for every pointer, key and text change, so it may run many times per second.
     */
    fun onActivity()
}
